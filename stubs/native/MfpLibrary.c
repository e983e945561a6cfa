/* Stand-in for the app's native MfpLibrary (the MFP engine): forwards the native methods of Mfp,
 * DeviceManager, FileConverter and KMPFURLConnection to nativecore.MfpCore, DeviceManagerCore,
 * FileConverterCore and MfpEngine. */
#include "forward.h"

#define VOID_CALL(class, name, sig, ...) \
	CORE(class); \
	(*env)->CallStaticVoidMethod(env, core, METHOD(name, sig), __VA_ARGS__)
#define MFP(name, sig, ...) VOID_CALL("MfpCore", name, sig, __VA_ARGS__)
#define DM(name, sig, ...) VOID_CALL("DeviceManagerCore", name, sig, __VA_ARGS__)
#define CONVERT(name, sig, ...) \
	CORE("FileConverterCore"); \
	return (*env)->CallStaticObjectMethod(env, core, METHOD(name, sig), __VA_ARGS__)
#define OBJ "Ljava/lang/Object;"
#define S1 "(" STR ")V"
#define S2 "(" STR STR ")V"
#define S3 "(" STR STR STR ")V"
#define IS "(I" STR ")V"

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniInitialize(JNIEnv *env, jobject self, jstring appBinPath, jstring dbDirPath, jobject object, jstring sessionId) {
	MFP("initialize", "(" STR STR OBJ STR ")V", appBinPath, dbDirPath, object, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniGetPrintMenuList(JNIEnv *env, jobject self, jstring sessionId) {
	MFP("getPrintMenuList", S1, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniGetScanMenuList(JNIEnv *env, jobject self, jstring sessionId) {
	MFP("getScanMenuList", S1, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniGetAuthSetting(JNIEnv *env, jobject self, jstring sessionId) {
	MFP("getAuthSetting", S1, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniPrint(JNIEnv *env, jobject self, jstring jobData, jstring printSetting, jstring sessionId) {
	MFP("print", S3, jobData, printSetting, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniSaveDefaultSetting(JNIEnv *env, jobject self, jstring json, jstring sessionId) {
	MFP("saveDefaultSetting", S2, json, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniCancelByKey(JNIEnv *env, jobject self, jstring jobKey, jstring sessionId) {
	MFP("cancelByKey", S2, jobKey, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniScan(JNIEnv *env, jobject self, jstring jobData, jstring appenvParam, jstring sessionId) {
	MFP("scan", S3, jobData, appenvParam, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniGetProhibitCombCheckResults(JNIEnv *env, jobject self, jstring screenId, jstring actionId, jstring jobSettingParam, jstring appenvParam, jstring sessionId) {
	MFP("getProhibitCombCheckResults", "(" STR STR STR STR STR ")V", screenId, actionId, jobSettingParam, appenvParam, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniLogin(JNIEnv *env, jobject self, jstring userName, jstring password, jstring sessionId) {
	MFP("login", S3, userName, password, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniControlFavoriteSettingDb(JNIEnv *env, jobject self, jint listType, jint mode, jint itemNo, jstring settingName, jboolean favoriteStatus, jstring settingParam, jstring sessionId) {
	MFP("controlFavoriteSettingDb", "(III" STR "Z" STR STR ")V", listType, mode, itemNo, settingName, favoriteStatus, settingParam, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniSaveAuthSetting(JNIEnv *env, jobject self, jint authType, jstring authID, jstring authPassword, jstring groupID, jstring sessionId) {
	MFP("saveAuthSetting", "(I" STR STR STR STR ")V", authType, authID, authPassword, groupID, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_Mfp_jniSaveDisplayName(JNIEnv *env, jobject self, jint authType, jstring displayName, jstring sessionId) {
	MFP("saveDisplayName", "(I" STR STR ")V", authType, displayName, sessionId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniInitialize(JNIEnv *env, jobject self, jstring dbPath, jobject device, jstring callbackId) {
	DM("initialize", "(" STR OBJ STR ")V", dbPath, device, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniSearchDevice(JNIEnv *env, jobject self, jstring modelName, jstring editorsModel, jstring userIPv4Adress, jstring mode, jstring callbackId) {
	DM("searchDevice", "(" STR STR STR STR STR ")V", modelName, editorsModel, userIPv4Adress, mode, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniRegisterDevice(JNIEnv *env, jobject self, jstring ipv4Address, jstring callbackId) {
	DM("registerDevice", S2, ipv4Address, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniUnregisterDevice(JNIEnv *env, jobject self, jint deviceIndex, jstring callbackId) {
	DM("unregisterDevice", IS, deviceIndex, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniCancel(JNIEnv *env, jobject self, jstring mode, jstring callbackId) {
	DM("cancel", S2, mode, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniUpdateDeviceInfo(JNIEnv *env, jobject self, jstring ipAddress, jstring editorsModel, jstring newNickName, jstring userIPv4Adress, jstring callbackId) {
	DM("updateDeviceInfo", "(" STR STR STR STR STR ")V", ipAddress, editorsModel, newNickName, userIPv4Adress, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniUpdateDeviceStatus(JNIEnv *env, jobject self, jstring ipAddress, jstring userIpAddress, jstring status, jstring callbackId) {
	DM("updateDeviceStatus", "(" STR STR STR STR ")V", ipAddress, userIpAddress, status, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniSaveCurrentDevice(JNIEnv *env, jobject self, jint deviceIndex, jstring callbackId) {
	DM("saveCurrentDevice", IS, deviceIndex, callbackId);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_DeviceManager_jniGetAuthSetting(JNIEnv *env, jobject self, jint deviceIndex, jstring callbackId) {
	DM("getAuthSetting", IS, deviceIndex, callbackId);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniJpeg2Pdf(JNIEnv *env, jobject self, jstring inputJpegPath, jobject callback) {
	CONVERT("jpeg2Pdf", "(" STR ")" STR, inputJpegPath);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertPng2Jpeg(JNIEnv *env, jobject self, jstring inputPngPath, jobject callback) {
	CONVERT("convertPng2Jpeg", "(" STR ")" STR, inputPngPath);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertGif2Jpeg(JNIEnv *env, jobject self, jstring inputGifPath, jobject callback) {
	CONVERT("convertGif2Jpeg", "(" STR ")" STR, inputGifPath);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertBmp2Jpeg(JNIEnv *env, jobject self, jstring inputBmpPath, jobject callback) {
	CONVERT("convertBmp2Jpeg", "(" STR ")" STR, inputBmpPath);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvert2Jpeg(JNIEnv *env, jobject self, jstring inputFilePath, jstring outputDirPath) {
	CONVERT("convert2Jpeg", "(" STR STR ")" STR, inputFilePath, outputDirPath);
}

JNIEXPORT void JNICALL Java_com_dalvolor_mfp_KMPFURLConnection_callResultObservers(JNIEnv *env, jobject self, jint reasonCode, jint event, jstring description) {
	VOID_CALL("MfpEngine", "callResultObservers", "(II" STR ")V", reasonCode, event, description);
}
