select user_code, user_name, dept_code, age, gender
  from t_cq_user
 where 1 = 1
   #{ :minAge != null ? 'and age >= :minAge' : '' }
