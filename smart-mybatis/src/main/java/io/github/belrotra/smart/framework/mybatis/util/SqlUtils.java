/*
 * Converts between camelCase property names and snake_case column names, and applies the first
 * conversion to an ORDER BY list.
 */
package io.github.belrotra.smart.framework.mybatis.util;

import org.springframework.util.StringUtils;

/**
 * Conversions between Java property names and database column names.
 */
public class SqlUtils {

	public static String javaNameToDbName(String fieldName) {
		// A name that is empty, or that already holds '_' or '.' after its first character, passes
		// unchanged, as with user_name or t.userName.
		if(StringUtils.isEmpty(fieldName)
				|| fieldName.indexOf('_') > 0
				|| fieldName.indexOf('.') > 0){
			return fieldName;
		}
		
		int len = fieldName.length();
		StringBuilder sb = new StringBuilder(len + 1);
		for(int i =0 ; i < len; i ++){
			char ch = fieldName.charAt(i);
			if(Character.isUpperCase(ch)){
				ch = Character.toLowerCase(ch);
				// No underscore is added before an upper-case first letter, so UserId becomes
				// user_id; each capital in a run gets its own, so HTTPCode becomes h_t_t_p_code.
				if(i > 0){
					sb.append('_');
				}
			}
			
			sb.append(ch);
		}
		
		return sb.toString();
	}

	public static String dbNameToJavaName(String source, boolean bTitleCase) {
		if(source == null || source.trim().length() == 0){
			return "";
		}
		
		StringBuilder builder = new StringBuilder(source.length());
		//代表下一个字符应转为大写
		boolean underscore = false;
		for(char ch : source.toCharArray()){
			if('_' == ch){
				underscore = true;
			}else if(Character.isLetterOrDigit(ch) || ch == '$'){
				if(underscore){
					builder.append(Character.toUpperCase(ch));
					underscore = false;
				}else{
					builder.append(Character.toLowerCase(ch));
				}
			}
		}
		
		if(bTitleCase && builder.length() > 0){
			char ch = builder.charAt(0);
			builder.setCharAt(0, Character.toUpperCase(ch));
		}
		
		return builder.toString();
	}

	/**
	 * Turns an order list of Java property names ("userName desc, userId") into its SQL form
	 * ("user_name desc, user_id"); null stays null.
	 */
	public static String parseOrderByToSqlStyle(String orderBy) {
		if (orderBy == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String item : orderBy.split(",")) {
			// The limit of 2 keeps everything after the first word, such as "desc" or "asc nulls
			// last", as it was.
			String[] parts = item.trim().split("\\s+", 2);
			sb.append(sb.length() > 0 ? ", " : "").append(javaNameToDbName(parts[0]));
			if (parts.length > 1) {
				sb.append(' ').append(parts[1]);
			}
		}
		return sb.toString();
	}

}
