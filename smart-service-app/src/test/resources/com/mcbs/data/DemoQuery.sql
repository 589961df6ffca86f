select id, name, amount
  from t_demo
 where amount >= :minAmount
   #{ :name != null ? 'and name like :name' : '' }
   #{ user.userCode == 'boss' ? '' : 'and id < 4' }
 order by id
