CREATE TABLE IF NOT EXISTS sequence (name text PRIMARY KEY, value bigint);
