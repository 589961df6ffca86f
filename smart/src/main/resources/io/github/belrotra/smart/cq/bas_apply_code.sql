-- 应用码表: 各机构(office_code)启用的基础代码(basic_code), apply_code_type为代码类型(码表Model的类名);
-- ApplyCodeQueryField与SelectCodeUpdateOptions.byApplyCode按此表过滤和检查更新
create table if not exists bas_apply_code (
    apply_code_type varchar(64) not null,
    basic_code varchar(64) not null,
    office_code varchar(64) not null,
    status varchar(16) default 'Active' not null,
    modify_time timestamp default current_timestamp not null,
    primary key (apply_code_type, basic_code, office_code)
);
