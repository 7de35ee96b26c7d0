#!/usr/bin/env bash
# Runs one test class in a private copy of the tree, so developers can test beside each other.
# Usage: [WITH='grep -E pattern of screens pom.xml leaves out to build'] build/trytest.sh TestClass ['grep -E pattern of main sources to leave out']
set -e
src="$(cd "$(dirname "$0")/.." && pwd)"
dir=$(mktemp -d /tmp/try.XXXX)
(cd "$src" && tar --exclude=./target --exclude=./.git -cf - .) | tar -xf - -C "$dir"
cd "$dir"
[ -n "${WITH:-}" ] && grep -v -E "<exclude>.*(${WITH})" pom.xml > pom.tmp && mv pom.tmp pom.xml
pkg=src/main/java/com/dev/app/abdelbasset/hamouda
[ -n "${2:-}" ] && ls $pkg/*.java | grep -E "$2" | xargs -r rm
find src/test/java -name '*.java' ! -name "$1.java" ! -name AppHost.java ! -name LocalServer.java -delete 2>/dev/null || true
mvn -B -q -o test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | tail -80
echo "(copy kept in $dir)"
