#!/usr/bin/env bash
# Starts GetFonts under Robolectric on the fonts of one folder, against the font server's stand-in:
#   bash stubs/run.sh FONT_FOLDER        (the stand-in's port: $PORT, 8765 unless set)
# The folder's files are laid into /system/fonts, the device's font folder, which this machine lacks.
# The stand-in keeps what it is sent in target/fontstore, so a second run finds those fonts present.
set -euo pipefail
cd "$(dirname "$0")/.."
fonts=${1:?usage: bash stubs/run.sh FONT_FOLDER}
port=${PORT:-8765}

rm -rf /system/fonts && mkdir -p /system/fonts
find "$fonts" -maxdepth 1 -type f -exec cp {} /system/fonts/ \;

mkdir -p target
java stubs/server/fontserver/FontServer.java "$port" target/fontstore > target/fontserver.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening target/fontserver.log; do
    kill -0 $server 2>/dev/null || { cat target/fontserver.log; exit 1; }
    sleep 0.2
done

mvn -q -B test -Dtest=GetFontsLauncher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
