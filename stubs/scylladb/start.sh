#!/usr/bin/env bash
# Stands in for ScyllaDB, which can't run here: starts one Apache Cassandra node in the foreground,
# CQL on 127.0.0.1:9042, its data in a fresh temporary folder and its log in $CASSANDRA_LOG.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=$(mktemp -d)
log=${CASSANDRA_LOG:-$data/cassandra.log}
mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/classpath"
echo "cassandra log: $log" >&2
exec java -Xmx512m --add-opens java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
	--add-opens java.base/java.io=ALL-UNNAMED -cp "$(cat "$data/classpath")" \
	-Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra-foreground=true -Dcassandra.storagedir="$data" \
	org.apache.cassandra.service.CassandraDaemon >"$log" 2>&1
