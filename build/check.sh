#!/usr/bin/env bash
# Compile check for developers: javac over the app's sources into a private temp folder, so it
# can run beside other builds. Needs one `mvn -B -q compile` first (aars, R, classpath).
# The screens pom.xml leaves out are left out, but those matching $WITH (grep -E). Usage: build/check.sh [grep -E pattern of more to leave out]
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=provided >/dev/null
cp=$(tr ':' '\n' < target/cp.txt | grep '\.jar$' | paste -sd:)
for j in target/aar/*/classes.jar; do cp="$cp:$j"; done
skip=$(sed -n 's:.*<exclude>com/dev/app/abdelbasset/hamouda/\(.*\)</exclude>.*:\1:p' pom.xml | grep -v -E "${WITH:-^$}" | sed 's/\./\\./g; s/\*/.*/g' | paste -sd'|')
files=$(ls src/main/java/com/dev/app/abdelbasset/hamouda/*.java | grep -v -E "/(${skip:-NONE})\$" | grep -v -E "${1:-^NONE$}")
out=$(mktemp -d)
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$out" -cp "$cp" $files $(find target/generated-sources/r -name '*.java')
rc=$?
rm -rf "$out"
exit $rc
