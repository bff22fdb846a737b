#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven can't put AARs on a classpath, so this unpacks
# each AAR's classes into target/classes and makes the R sources and the resource apk with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
if [ ! -f aars/react-native.aar ]; then
  # React Native 0.59.10 ships its AAR only in the npm package
  (mkdir -p rn && cd rn && npm pack --silent react-native@0.59.10 >/dev/null &&
   tar xzf react-native-0.59.10.tgz package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar)
  mv rn/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar aars/react-native.aar
fi
res=() packages=()
mkdir -p classes
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  (cd classes && jar xf "../$dir/classes.jar")
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
