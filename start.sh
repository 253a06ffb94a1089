#!/bin/sh
# Builds the news reader, serves the stand-in feeds of stubs/ on 127.0.0.1:18765 and starts
# NR_NewsReader in MicroEmulator. The phone's files live in target/phone; delete that folder
# (or run mvn clean) to start again as a new user.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=runtime
PHONE="$PWD/target/phone"
if [ ! -d "$PHONE/.microemulator/filesystem/javaapp" ]; then
	mkdir -p "$PHONE/.microemulator/filesystem"
	cp -r src/main/javaapp "$PHONE/.microemulator/filesystem/javaapp"
fi
python3 -m http.server 18765 --bind 127.0.0.1 --directory stubs > target/stubs.log 2>&1 &
STUBS=$!
trap 'kill $STUBS' EXIT
java -Duser.home="$PHONE" -cp "target/classes:target/dependency/*" org.microemu.app.Main \
	--usesystemclassloader --device org/microemu/device/default/newsreader.xml \
	--propertiesjad src/main/NewsReader.jad --impl org.microemu.cldc.file.FileSystem --quit \
	"$@" com.sonyericsson.newsreader.NR_NewsReader
