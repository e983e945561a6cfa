/* Stand-in for the app's native StorageManagerLibrary: forwards StorageManager's native methods to
 * nativecore.StorageManagerCore. */
#include "forward.h"

#define STRING_CALL(name, sig, ...) \
	CORE("StorageManagerCore"); \
	return (*env)->CallStaticObjectMethod(env, core, METHOD(name, sig), ##__VA_ARGS__)

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_initialize(JNIEnv *env, jobject self, jstring text) {
	STRING_CALL("initialize", "(" STR ")" STR, text);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_getLogFileRootPath(JNIEnv *env, jobject self) {
	STRING_CALL("getLogFileRootPath", "()" STR);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_getTempFileRootPath(JNIEnv *env, jobject self) {
	STRING_CALL("getTempFileRootPath", "()" STR);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_createTempFolderName(JNIEnv *env, jobject self) {
	STRING_CALL("createTempFolderName", "()" STR);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_sampleAsyncMethod(JNIEnv *env, jobject self, jstring key) {
	STRING_CALL("sampleAsyncMethod", "(" STR ")" STR, key);
}

JNIEXPORT void JNICALL Java_com_dalvolor_storagemanager_StorageManager_cancel(JNIEnv *env, jobject self, jstring key) {
	CORE("StorageManagerCore");
	(*env)->CallStaticVoidMethod(env, core, METHOD("cancel", "(" STR ")V"), key);
}
