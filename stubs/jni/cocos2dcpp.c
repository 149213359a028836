/*
 * Stand-in for the C++ game (libcocos2dcpp.so), which is not rebuilt here. It implements the
 * JavaCallCpp natives that the Java code calls; each one prints its name and arguments through
 * Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, outId);
	jclass ps = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JavaCallCpp_appEnterFore(JNIEnv *env, jclass cls) {
	say(env, "JavaCallCpp.appEnterFore()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JavaCallCpp_appEnterBack(JNIEnv *env, jclass cls) {
	say(env, "JavaCallCpp.appEnterBack()");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JavaCallCpp_payEntryCb(JNIEnv *env, jclass cls, jint userId, jint gold,
		jint payPoint, jint chargeType, jint chargeEntrance, jint serverId, jint resultCode) {
	char line[200];
	snprintf(line, sizeof line, "JavaCallCpp.payEntryCb(%d,%d,%d,%d,%d,%d,%d)", userId, gold, payPoint, chargeType,
			chargeEntrance, serverId, resultCode);
	say(env, line);
}
