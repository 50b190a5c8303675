#!/bin/bash
# Packt die AARs aus (Klassen nach target/classes, die der Test-AARs nach target/aar/test-classes,
# wo Surefire keine Tests sucht) und baut mit Debians aapt das Ressourcen-APK target/resources.ap_
# samt R-Klassen. Maven ruft es in generate-sources auf, nach copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")"
ziel=target
capacitor=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$ziel/aar/auf" "$ziel/generated-sources/r"
mkdir -p "$ziel/classes" "$ziel/aar/test-classes" "$ziel/test-classes/com/android/tools" "$ziel/generated-sources/r"

ressourcen=(-S src/main/res -S "$capacitor/res")
pakete=()
for art in main test; do
    for aar in "$ziel"/aar/"$art"/*/*.aar; do
        [ -e "$aar" ] || continue
        auf="$ziel/aar/auf/$(basename "$aar" .aar)"
        mkdir -p "$auf" && unzip -qo "$aar" -d "$auf"
        klassen="$ziel/classes"
        [ "$art" = test ] && klassen="$ziel/aar/test-classes"
        [ -f "$auf/classes.jar" ] && unzip -qo "$auf/classes.jar" -d "$klassen"
        [ "$art" = test ] && continue
        if [ -d "$auf/res" ] && [ -n "$(ls -A "$auf/res")" ]; then
            # aapt 1 kennt die Kurzform <id name="…"/> nicht.
            find "$auf/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            ressourcen+=(-S "$auf/res")
            pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$auf/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${pakete[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${ressourcen[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -J "$ziel/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$extra" \
    -F "$ziel/resources.ap_"

echo "android_resource_apk=$(pwd)/$ziel/resources.ap_" \
    > "$ziel/test-classes/com/android/tools/test_config.properties"
