#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android support library aars that Maven copied
# to target/aars and puts their classes into target/classes (the compile classpath), runs Debian's aapt
# over the app's and the libraries' resources to make R and the resources apk that Robolectric reads,
# writes Robolectric's test_config.properties and makes the key pair of the stand-in EMS server.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
password=$2

res=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in "$target"/test-aars/*.aar; do
    unzip -q -o "$aar" classes.jar -d "${aar%.aar}"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/sic-resources.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/sic-resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.quaviren.sic
EOF

if [ ! -f "$target/ems-stub.p12" ]; then
    keytool -genkeypair -alias ems -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/ems-stub.p12" \
        -storepass "$password" -keypass "$password"
fi
