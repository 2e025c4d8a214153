#!/bin/sh
cd target
for a; do unzip -qo $a -d ${a##*/}; done
for j in *.aar/classes.jar *.aar/libs/*.jar; do unzip -qo $j -d classes; done
find *.aar -name '*.xml' | xargs sed -i -e 's/<id \(.*\)\/>/<item \1 type="id"\/>/' -e /android:lStar/d
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
 `printf -- "-S %s " *.aar/res` --extra-packages `sed -n 's/.*package="\([^"]*\).*/\1/p' *.aar/*.xml | paste -sd:` -J . -F app.ap_ &&
javac -d classes `find -name R.java`
