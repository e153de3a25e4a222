#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: the AARs' classes on the class path, R and the
# resource package by Debian's aapt, the native stand-ins of stubs/ by gcc, and the test settings.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
mkdir -p classes test-classes aar/x aar/res gen native server

# Each AAR: classes.jar and libs/*.jar into classes (test-only AARs into test-classes), res kept for aapt.
packages=()
resdirs=()
for aar in aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "../../../$aar")
  fi
  out=test-classes
  [ -f "aar/main/$name.aar" ] && out=classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither aapt2's short <id name="x"/> form nor the API 31 android:lStar attribute.
    rm -rf "aar/res/$name" && cp -r "$dir/res" "aar/res/$name"
    find "aar/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' \
      -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' {} +
    resdirs+=(-S "aar/res/$name")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf gen && mkdir -p gen
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$extra" -F resources.ap_
find gen -name R.java > gen/sources.txt
javac -nowarn -d classes @gen/sources.txt

# Native stand-ins, loaded by JNA through -Djna.library.path.
gcc -shared -fPIC -O2 -Wall -o native/libstorage_engine.so "$base"/stubs/storage_engine/*.c -lpthread
gcc -shared -fPIC -O2 -Wall -o native/libsale_license.so "$base"/stubs/sale_license/*.c

# Robolectric reads the manifest and the resource package from here.
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.norvezo.photos
EOF

# The server stand-in (stubs/server) on this machine: its names in a hosts file, its self-signed
# certificate in a key store and a trust store; surefire hands all three to the JVM as settings.
if [ ! -f server/truststore.jks ]; then
  keytool -genkeypair -keystore server/server.jks -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:feedback.example,dns:storage.example >/dev/null 2>&1
  keytool -exportcert -keystore server/server.jks -storepass changeit -alias server -file server/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore server/truststore.jks -storepass changeit -alias server -file server/server.cer >/dev/null 2>&1
fi
echo "127.0.0.1 localhost app.example feedback.example storage.example" > server/hosts
