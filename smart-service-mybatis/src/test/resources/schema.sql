create table demo_user(user_id bigint primary key, user_name varchar(50), status varchar(10));
create table demo_status(code varchar(10) primary key, label varchar(50));
insert into demo_user values (1, 'alice', 'A'), (2, 'bob', 'B'), (3, 'dave', 'A'), (4, 'erin', 'A');
insert into demo_status values ('A', 'Active'), ('B', 'Blocked'), ('X', 'Closed');
