#!/bin/sh
# Starts the stand-in services (stubs/), then the daemon against them, on this machine.
# Usage: stubs/run-here.sh [work folder] [stand-in port]  (after "mvn -DskipTests package")
# The work folder (a fresh temporary one by default) holds data/ (mosaic.data), home/ (user.home:
# the port file and the database) and stub/ (what the stand-in services keep).
top=$(cd "$(dirname "$0")/.." && pwd)
work=${1:-$(mktemp -d)}
port=${2:-8377}
mkdir -p "$work/data" "$work/home" "$work/stub"
PATH="$top/stubs/bin:$PATH"
export PATH
java -cp "$top/stubs/target/classes:$top/stubs/target/lib/*" com.velvifen.stubs.ServicesStub \
	"$port" "$work/stub" "$top/stubs/stub.properties" > "$work/stub.log" 2>&1 &
stub=$!
trap 'kill $stub' EXIT INT TERM
sleep 2
echo "Work folder: $work; port file: $work/home/Library/Application Support/Mosaic/port"
java -Dmosaic.data="$work/data" -Dmosaic.home="$top/daemon" -Duser.home="$work/home" \
	-Djava.library.path="$top/stubs/target/native" \
	-Dmosaic.crmUrl="http://localhost:$port/crm" -Dmosaic.masterCatalogUrl="http://localhost:$port/mc" \
	-cp "$top/daemon/target/classes:$top/daemon/target/lib/*" \
	com.velvifen.daemon.DaemonServer 0 com.velvifen.daemon
