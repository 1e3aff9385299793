# PostgreSQL for the DB connector tests: install if missing, start the cluster on 127.0.0.1:5432,
# create the test user and database, export CONFIFORMS_TEST_PG_URL/_USER/_PASSWORD.
# Source it from .ci/run (`. path/pg-start.sh`) so the exports reach `mvn`; runs as root.
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PG_VER=$(ls /usr/lib/postgresql | sort -V | tail -1)
pg_lsclusters -h | grep -q "^$PG_VER main " || pg_createcluster "$PG_VER" main >/dev/null
printf "listen_addresses = '127.0.0.1'\nport = 5432\n" > "/etc/postgresql/$PG_VER/main/conf.d/confiforms-test.conf"
pg_ctlcluster "$PG_VER" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VER" main start
for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -p 5432 -c "DO \$\$BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'confiforms_test') THEN
    CREATE ROLE confiforms_test LOGIN PASSWORD 'confiforms_test'; END IF; END\$\$;"
runuser -u postgres -- psql -tA -p 5432 -c "SELECT 1 FROM pg_database WHERE datname = 'confiforms_test'" | grep -q 1 \
  || runuser -u postgres -- createdb -p 5432 -O confiforms_test confiforms_test
export CONFIFORMS_TEST_PG_URL=jdbc:postgresql://127.0.0.1:5432/confiforms_test
export CONFIFORMS_TEST_PG_USER=confiforms_test
export CONFIFORMS_TEST_PG_PASSWORD=confiforms_test
