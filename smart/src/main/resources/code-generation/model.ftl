package ${packageName};

<#list imports as imp>
import ${imp};
<#if imp?is_last>

</#if>
</#list>
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import io.github.belrotra.smart.framework.orm.model.BaseModel;

@Table(name = "${tableName}")
public class ${className} extends BaseModel {
<#list columns as col>

	private ${col.type} ${col.property};
</#list>
<#list columns as col>

<#if col.id>
	@Id
</#if>
	@Column(name = "${col.name}")
	public ${col.type} get${col.property?cap_first}() {
		return ${col.property};
	}

	public void set${col.property?cap_first}(${col.type} ${col.property}) {
		this.${col.property} = ${col.property};
		addValidField("${col.property}");
	}
</#list>
}
