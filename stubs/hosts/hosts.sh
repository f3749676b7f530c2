#!/usr/bin/env bash
# Starts and stops the hosts the program uses, on 127.0.0.1, with our sample data:
#   bash stubs/hosts/hosts.sh start|stop [ldap] [elasticsearch] [zebra]   (no name: all)
#   bash stubs/hosts/hosts.sh run                 (builds, starts all hosts, runs the server)
# Each start waits until the host answers. Work files and logs go to target/hosts/.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
HOSTS="$ROOT/stubs/hosts"
WORK="$ROOT/target/hosts"
LDAP_PORT=10389
ES_PORT=19300
ZEBRA_PORT=9210
mkdir -p "$WORK"

classpath() {
    if [ ! -s "$ROOT/target/classpath.txt" ]; then
        (cd "$ROOT" && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null)
    fi
    cat "$ROOT/target/classpath.txt"
}

wait_port() {
    for _ in $(seq 1 120); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then
            return 0
        fi
        sleep 0.5
    done
    echo "host on port $1 did not start, see $WORK" >&2
    return 1
}

stop_pid() {
    if [ -f "$WORK/$1.pid" ]; then
        pid="$(cat "$WORK/$1.pid")"
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 100); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        rm -f "$WORK/$1.pid"
    fi
}

running() {
    [ -f "$WORK/$1.pid" ] && kill -0 "$(cat "$WORK/$1.pid")" 2>/dev/null
}

wait_log() {
    for _ in $(seq 1 240); do
        if grep -q "$2" "$WORK/$1.log" 2>/dev/null; then
            return 0
        fi
        running "$1" || break
        sleep 0.5
    done
    echo "$1 did not start, see $WORK/$1.log" >&2
    return 1
}

start_elasticsearch() {
    running elasticsearch && return 0
    rm -rf "$WORK/elasticsearch" "$WORK/elasticsearch.log"
    nohup java -Xmx256m -cp "$ROOT/target/classes:$(classpath)" "$HOSTS/elasticsearch/ElasticsearchHost.java" \
        $ES_PORT "$WORK/elasticsearch" "$HOSTS/elasticsearch" > "$WORK/elasticsearch.log" 2>&1 &
    echo $! > "$WORK/elasticsearch.pid"
    wait_log elasticsearch "Elasticsearch host ready"
}

start_zebra() {
    running zebra && return 0
    rm -rf "$WORK/zebra" && mkdir -p "$WORK/zebra/register" "$WORK/zebra/lock" "$WORK/zebra/tmp"
    cp "$HOSTS/zebra/zebra.cfg" "$HOSTS/zebra/interlibrary.abs" "$HOSTS/zebra/yazgfs.xml" "$HOSTS/zebra/cql2pqf.txt" "$WORK/zebra/"
    (
        cd "$WORK/zebra"
        yaz-marcdump -i marcxml -o marc "$HOSTS/zebra/records/gbv.xml" > gbv.mrc
        yaz-marcdump -i marcxml -o marc "$HOSTS/zebra/records/hbz.xml" > hbz.mrc
        zebraidx -c zebra.cfg init
        zebraidx -c zebra.cfg -d GBV update gbv.mrc
        zebraidx -c zebra.cfg -d HBZ update hbz.mrc
        zebrasrv -D -f yazgfs.xml -l "$WORK/zebra.log" -p "$WORK/zebra.pid"
    ) > "$WORK/zebraidx.log" 2>&1
    wait_port $ZEBRA_PORT
}

start_ldap() {
    running ldap && return 0
    nohup java -cp "$(classpath)" "$HOSTS/ldap/LdapHost.java" $LDAP_PORT "$HOSTS/ldap/groups.ldif" \
        > "$WORK/ldap.log" 2>&1 &
    echo $! > "$WORK/ldap.pid"
    wait_port $LDAP_PORT
}

command="${1:-}"
shift || true
if [ "$command" = run ]; then
    (cd "$ROOT" && mvn -B -q compile)
    bash "$0" start
    cd "$ROOT"
    exec java -cp "target/classes:$(classpath)" org.obtedex.interlibrary.http.server.InterlibraryHttpServer "$@"
fi
names=("$@")
[ ${#names[@]} -eq 0 ] && names=(ldap elasticsearch zebra)
for name in "${names[@]}"; do
    case "$command" in
        start) "start_$name" && echo "$name started" ;;
        stop) stop_pid "$name" && echo "$name stopped" ;;
        *) echo "usage: $0 start|stop [ldap] [elasticsearch] [zebra] | run" >&2; exit 2 ;;
    esac
done
