#!/usr/bin/env bash
# Run by the Maven build from the project's root, with the project's version. Unpacks the AARs that Maven
# copied to target/aar/<scope>/ and puts their classes on the class paths; then builds the app's resources
# with Debian's aapt: R for the app and for each AAR's package, BuildConfig, the resource apk, and the test
# config through which Robolectric loads them.
set -euo pipefail
version=$1
aar=target/aar/compile
gen=target/generated-sources/aapt
config=target/test-classes/com/android/tools
mkdir -p "$gen/com/qualenex/connect" "$config"
unpack() { # an AAR, the classes folder that takes its classes
  lib=${1%.aar}
  unzip -qo "$1" -d "$lib"
  unzip -qo "$lib/classes.jar" -d "$2"
}
for file in target/aar/test/*.aar; do
  unpack "$file" target/test-classes
done
res=()
packages=()
for file in "$aar"/*.aar; do
  unpack "$file" target/classes
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F target/resources.ap_
cat > "$gen/com/qualenex/connect/BuildConfig.java" <<JAVA
package com.qualenex.connect;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version";
}
JAVA
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.qualenex.connect
PROPS
