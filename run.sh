#!/bin/sh
# Builds the game and starts it in MicroEmulator with the game's 240x300 device.
# The window goes to $DISPLAY; without a screen: xvfb-run -s "-screen 0 800x600x24" ./run.sh
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emulator.cp
exec java -cp "$(cat target/emulator.cp):src/main/device" org.microemu.app.Main \
	--device tennis/device.xml --rms file --quit \
	--appclasspath target/tennis.jar --propertiesjad target/tennis.jad GloftTO2007 "$@"
