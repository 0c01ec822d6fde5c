#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR libraries, compiles the
# Android resources with Debian's aapt into target/resources.ap_ and the R classes, tells
# Robolectric where that package is, and makes the kiosk server stand-in's HTTPS keystore.
# Arguments: AAR folder, R source folder, framework-res.apk, keystore path.
set -euo pipefail
aars=$1 gen=$2 framework=$3 keystore=$4
classes=target/classes tests=target/test-classes
mkdir -p "$gen" "$classes" "$tests/com/android/tools"

res_args=()
while IFS= read -r aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then
    case "$aar" in
      */androidx/*) out=$tests ;;
      *) out=$classes ;;
    esac
    # unzip exits 11 for a classes.jar with nothing but META-INF (support-v4 is such an umbrella)
    unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  case "$aar" in */androidx/*) continue ;; esac
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done < <(find "$aars" -name '*.aar' | sort)

aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay -I "$framework" --rename-manifest-package net.ralnovel.dartfordliving \
  --extra-packages au.com.ralnovel.reader:info.hoang8f.android.segmented:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -F target/resources.ap_

echo "android_resource_apk=$(pwd)/target/resources.ap_" > "$tests/com/android/tools/test_config.properties"

if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias kiosk -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$keystore" -storepass kiosk-stand-in -keypass kiosk-stand-in >/dev/null 2>&1
fi
