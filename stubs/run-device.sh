#!/usr/bin/env bash
# STAND-IN for the e-bike drive unit on a serial port: runs stubs.device.DriveUnit (the device side
# of the protocol on stdin/stdout) once, bridged by socat to a pseudo-terminal linked under a name
# that jssc lists (default /dev/ttyUSB0).
#
#   stubs/run-device.sh [LINK [DATA_FILE [LOG_FILE]]]
#
# LINK       port name to create (a symlink to the pseudo-terminal), default /dev/ttyUSB0
# DATA_FILE  the drive unit's variables, saved back on every change (tests pass a copy of
#            stubs/device/bike.properties); default stubs/target/device/bike.properties, copied
#            from stubs/device/bike.properties when missing
# LOG_FILE   socat's and DriveUnit's messages, default <data dir>/<data base name>.device.log
#
# Prints "READY <LINK>" on stdout once the device answers, then runs until it gets SIGTERM/SIGINT
# (or the device ends), and removes the link. The program using the port needs the modem-line
# library of stubs/target/libmodemioctl.so in LD_PRELOAD (built here when missing), because a
# pseudo-terminal has no modem lines and jssc's setParams fails without it.
#
# The port is closed and reopened many times by the programs; a pseudo-terminal's master side
# reports an error (and socat would end) whenever the last slave descriptor closes. This script
# keeps a slave descriptor open itself (fd 3, never read), so socat and the one DriveUnit process
# (with its state, e.g. bootloader mode) survive every close and reopen.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$STUBS/target"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"

# socat starts this script again as the device itself (avoids quoting paths in socat's address)
if [ "${1:-}" = "--device" ]; then
	exec "$JAVA" -cp "$TARGET/classes" stubs.device.DriveUnit "$DRIVE_UNIT_DATA"
fi

LINK="${1:-/dev/ttyUSB0}"
DATA="${2:-$TARGET/device/bike.properties}"
if [ ! -f "$DATA" ]; then
	if [ $# -ge 2 ]; then
		echo "run-device: data file $DATA not found" >&2
		exit 1
	fi
	mkdir -p "$(dirname "$DATA")"
	cp "$STUBS/device/bike.properties" "$DATA"
fi
DATA="$(cd "$(dirname "$DATA")" && pwd)/$(basename "$DATA")"
BASE="${DATA%.*}"
LOG="${3:-$BASE.device.log}"

command -v socat >/dev/null || { echo "run-device: socat missing (apt-get install -y socat)" >&2; exit 1; }

# modem-line library for the programs' JVM (LD_PRELOAD)
if [ ! -f "$TARGET/libmodemioctl.so" ]; then
	mkdir -p "$TARGET"
	gcc -shared -fPIC -O2 -o "$TARGET/libmodemioctl.so" "$STUBS/src/main/c/modemioctl.c" -ldl
fi

# device classes (Maven puts them in the same place)
SOURCES=("$STUBS"/src/main/java/stubs/device/*.java)
CLASS="$TARGET/classes/stubs/device/DriveUnit.class"
for src in "${SOURCES[@]}"; do
	if [ ! -f "$CLASS" ] || [ "$src" -nt "$CLASS" ]; then
		mkdir -p "$TARGET/classes"
		javac --release 17 -d "$TARGET/classes" "${SOURCES[@]}"
		break
	fi
done

if [ -L "$LINK" ]; then
	rm -f "$LINK"
elif [ -e "$LINK" ]; then
	echo "run-device: $LINK exists and is not a link" >&2
	exit 1
fi

: > "$LOG"
SOCAT_PID=
cleanup() {
	exec 3<&- 2>/dev/null || true
	if [ -n "$SOCAT_PID" ]; then
		kill "$SOCAT_PID" 2>/dev/null || true
		wait "$SOCAT_PID" 2>/dev/null || true
	fi
	[ -L "$LINK" ] && rm -f "$LINK"
	return 0
}
trap cleanup EXIT
trap 'exit 0' TERM INT

DRIVE_UNIT_DATA="$DATA" socat -d -d \
	"PTY,link=$LINK,rawer,echo=0" \
	"EXEC:$STUBS/run-device.sh --device" 2>>"$LOG" &
SOCAT_PID=$!

# slave kept open (never read) from the start: socat does not end when the programs close the port
for _ in $(seq 1 100); do
	[ -e "$LINK" ] && break
	kill -0 "$SOCAT_PID" 2>/dev/null || { echo "run-device: socat ended, see $LOG" >&2; exit 1; }
	sleep 0.1
done
exec 3<>"$LINK"

for _ in $(seq 1 200); do
	grep -q "DriveUnit: ready" "$LOG" && break
	kill -0 "$SOCAT_PID" 2>/dev/null || { echo "run-device: socat ended, see $LOG" >&2; exit 1; }
	sleep 0.1
done
if ! grep -q "DriveUnit: ready" "$LOG"; then
	echo "run-device: device not ready, see $LOG" >&2
	exit 1
fi

echo "READY $LINK"
wait "$SOCAT_PID" || true
