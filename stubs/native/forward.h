/* Stand-in helpers: the JNI functions of the app's native core forward each call to a static method
 * of a Java stand-in class in stubs/nativecore, which does the work. */
#include <jni.h>

#define CORE(name) jclass core = (*env)->FindClass(env, "nativecore/" name)
#define METHOD(name, sig) (*env)->GetStaticMethodID(env, core, name, sig)
#define STR "Ljava/lang/String;"
