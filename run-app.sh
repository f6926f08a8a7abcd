#!/bin/sh
# Starts the stand-in lesson server and the app's launcher activity under Robolectric for a person
# (see src/test/java/pl/telbelor/lang/AppWindow.java): a window when DISPLAY is set (mouse = touch,
# keys = text, Esc = back), otherwise commands on stdin (tap X Y | down/move/up X Y | type TEXT |
# key CODE | back | quit) and target/app-screen.png after each.
cd "$(dirname "$0")" || exit 1
exec mvn -q -B test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:exec \
  -Dexec.executable=java -Dexec.classpathScope=test \
  "-Dexec.args=-Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/lessonserver.p12 -Djavax.net.ssl.trustStorePassword=lessons -cp %classpath pl.telbelor.lang.AppWindow"
