-1/-1/9/2/0/2
#radioactive
