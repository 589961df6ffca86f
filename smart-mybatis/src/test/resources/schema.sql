create table demo_user(user_id bigint primary key, user_name varchar(50), status varchar(10), rec_ver bigint, creator varchar(30), create_time timestamp, modifier varchar(30), modify_time timestamp);
create table demo_tag(tag_id varchar(36) primary key, tag_name varchar(50));
create table demo_item(item_id bigint primary key, item_name varchar(50));
create sequence seq_demo_item;
