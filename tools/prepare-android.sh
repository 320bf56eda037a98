#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs onto the class path,
# makes R with Debian's aapt, the AIDL interfaces with Debian's aidl, the native SIP stand-in with gcc,
# and the file through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/generated-sources/aidl $T/test-classes/com/android/tools

res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x "META-INF/*" || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/test-aars/*.aar; do
  [ -d $T/test-aars/monitor ] || unzip -qo "$aar" -d $T/test-aars/monitor
done

packages+=(net.obvovan.clear2voip.nativeif)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    grep -q '^parcelable' "$f" || aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
  done
fi

if [ -d stubs/native ]; then
  make -s -C stubs/native OUT="$PWD/$T/native"
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quatelin
PROPS
