#!/usr/bin/env bash
# Builds the library and runs all its tests against a throwaway etcd on loopback, which it stops
# again. Exits with Maven's status.
set -u
cd "$(dirname "$0")"
if ! command -v etcd >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y etcd-server || exit 1
fi
port=${ETCD_TEST_PORT:-23790}
peer="http://127.0.0.1:$((port + 1))"
data=$(mktemp -d)
# etcd 3.4 refuses to start on arm64 unless this names the architecture; amd64 ignores it.
ETCD_UNSUPPORTED_ARCH=$(dpkg --print-architecture) etcd --name test --data-dir "$data" \
    --listen-client-urls "http://127.0.0.1:$port" --advertise-client-urls "http://127.0.0.1:$port" \
    --listen-peer-urls "$peer" --initial-advertise-peer-urls "$peer" --initial-cluster "test=$peer" \
    > "$data/etcd.log" 2>&1 &
pid=$!
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
ETCD_ENDPOINT="http://127.0.0.1:$port" mvn -B verify
status=$?
[ $status -eq 0 ] || tail -n 20 "$data/etcd.log"
kill "$pid"
wait "$pid"
rm -rf "$data"
exit $status
