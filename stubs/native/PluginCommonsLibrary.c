/* Stand-in for the app's native PluginCommonsLibrary: StorageManager loads it; it holds no native method. */
#include <jni.h>
