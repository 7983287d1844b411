#!/usr/bin/env bash
# Builds the native stand-in (every .c file beside this script) into OUT/libquadatra.so.
# Called by the Maven build (process-classes); with no C source it builds nothing.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
mkdir -p "$out"
shopt -s nullglob
src=("$here"/*.c)
[ ${#src[@]} -gt 0 ] || exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libquadatra.so" "${src[@]}" \
  -lopus -lopencore-amrnb -lopencore-amrwb -lvo-amrwbenc -lspeexdsp -lm
