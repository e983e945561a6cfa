/* Stand-in for the app's native LoggerLibrary: forwards Logger's native methods to nativecore.LoggerCore. */
#include "forward.h"

JNIEXPORT jstring JNICALL Java_com_dalvolor_logger_Logger_initialize(JNIEnv *env, jclass self, jstring server) {
	CORE("LoggerCore");
	return (*env)->CallStaticObjectMethod(env, core, METHOD("initialize", "(" STR ")" STR), server);
}

JNIEXPORT void JNICALL Java_com_dalvolor_logger_Logger_write(JNIEnv *env, jclass self, jstring message) {
	CORE("LoggerCore");
	(*env)->CallStaticVoidMethod(env, core, METHOD("write", "(" STR ")V"), message);
}
