/* Stand-in for the app's native OSNativeFuncsLibrary: NVDataManager loads it; it holds no native method. */
#include <jni.h>
