#!/bin/bash
# Makes R for the app and every library package from all resources together (Debian's aapt).
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked; res=(); pkgs=()
mkdir -p "$out" target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
	name=$(basename "$aar" .aar); dir="$out/$name"
	if [ ! -d "$dir" ]; then
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d target/classes
	fi
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.ap_
