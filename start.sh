#!/usr/bin/env bash
# Starts the database gezdemo (HSQLDB server on localhost:9002, loaded from the shipped SQL),
# then the web app with mvn jetty:run at http://localhost:8080/.
set -euo pipefail
cd "$(dirname "$0")"
lib=target/db-lib
for a in hsqldb sqltool; do
	[ -f $lib/$a-2.7.1.jar ] || mvn -B -q dependency:copy -Dartifact=org.hsqldb:$a:2.7.1 -DoutputDirectory=$lib
done
java -cp $lib/hsqldb-2.7.1.jar org.hsqldb.server.Server --port 9002 --silent true \
	--database.0 mem:gezdemo --dbname.0 gezdemo &
db=$!
trap 'kill $db' EXIT
for i in $(seq 1 50); do (echo > /dev/tcp/127.0.0.1/9002) 2>/dev/null && break; sleep 0.2; done
for sql in src/main/webapp/WEB-INF/db/gezdemo.sql $(ls src/main/webapp/WEB-INF/db/*.sql | grep -v /gezdemo.sql); do
	java -jar $lib/sqltool-2.7.1.jar --inlineRc=url=jdbc:hsqldb:hsql://localhost:9002/gezdemo,user=SA,password= $sql
done
mvn -B jetty:run
