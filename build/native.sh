#!/usr/bin/env bash
# Build step run by Maven (generate-sources): compiles each stand-in of stubs/native/<name>.c into
# target/native/lib<name>.so, which the tests find through java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p target/native
for src in stubs/native/*.c; do
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "target/native/lib$name.so" "$src"
done
