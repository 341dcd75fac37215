#!/usr/bin/env bash
# Takes classes.jar and libs/*.jar out of each AAR in $1/aars and unzips them into $1/classes;
# keeps each AAR's res/ and manifest in $1/aar-res/<name> for aapt. Skips the work once done.
set -euo pipefail
target=$1
stamp=$target/aars.unpacked
[ -f "$stamp" ] && [ -z "$(find "$target/aars" -newer "$stamp" -name '*.aar')" ] && exit 0
mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/aar-res/$name
  rm -rf "$work"; mkdir -p "$work"
  (cd "$work" && unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$target/classes"
  done
  rm -rf "$work/classes.jar" "$work/libs"
done
touch "$stamp"
