#!/bin/sh
# Starts Debian's Robocode (apt-get install robocode) with the robot freshly built into target/classes,
# Robocode's development path; its working directory is target/robocode. Arguments go on to Robocode.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
(cd "$dir" && mvn -q -B compile)
home=$dir/target/robocode
mkdir -p "$home/config"
[ -d "$home/robots" ] || cp -r /usr/share/games/robocode/robots "$home"
[ -f "$home/config/robocode.properties" ] ||
    echo "robocode.options.development.path=$dir/target/classes" > "$home/config/robocode.properties"
exec java -Xmx512M --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -DWORKINGDIRECTORY="$home" -cp /usr/share/java/robocode.jar robocode.Robocode "$@"
