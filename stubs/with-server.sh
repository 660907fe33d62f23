#!/bin/bash
# Runs a command with the stand-in caller-ID server (stubs/CallerIdServer.java) up in a network
# namespace of its own, since the app and the server both bind UDP 25001. A veth pair joins this
# host (10.77.0.1) to the server (10.77.0.2) on a subnet of their own. The command gets:
#   CALLERID_SERVER     the server's address
#   CALLERID_BROADCAST  the subnet's broadcast address
#   CALLERID_SERVER_LOG the file that the server prints to
# Everything is taken down after, also on failure. Needs root and iproute2.
# Use: stubs/with-server.sh COMMAND...
set -euo pipefail
cd "$(dirname "$0")/.."
ns=callerid-server host_if=cid-host server_if=cid-server
log=target/stub/server.log

h2_version=2.3.232
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.9.0:copy \
  -Dartifact=com.h2database:h2:$h2_version -DoutputDirectory=target/stub

down() {
  [ -n "${server_pid:-}" ] && kill "$server_pid" 2>/dev/null || true
  ip netns del $ns 2>/dev/null || true
  ip link del $host_if 2>/dev/null || true
}
down
trap down EXIT

ip netns add $ns
ip link add $host_if type veth peer name $server_if
ip link set $server_if netns $ns
ip addr add 10.77.0.1/24 brd + dev $host_if
ip link set $host_if up
ip netns exec $ns ip addr add 10.77.0.2/24 brd + dev $server_if
ip netns exec $ns ip link set $server_if up
ip netns exec $ns ip link set lo up

: > $log
ip netns exec $ns java -cp target/stub/h2-$h2_version.jar stubs/CallerIdServer.java stand-in-server 80 > $log 2>&1 &
server_pid=$!
tail -f $log --pid=$server_pid &
for _ in $(seq 100); do
  grep -q listening $log && break
  kill -0 $server_pid 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
  sleep 0.2
done

CALLERID_SERVER=10.77.0.2 CALLERID_BROADCAST=10.77.0.255 CALLERID_SERVER_LOG=$PWD/$log "$@"
