/* Stand-in for the game engine's native library libskygame.so (the engine is not rebuilt):
 * only BaseActivity's GL-thread hook, which runs the Runnable on the caller's thread. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_belrozo_android_BaseActivity_onGLThreadSchedule(JNIEnv *env, jclass cls, jobject runnable)
{
    jclass runnableClass = (*env)->GetObjectClass(env, runnable);
    jmethodID run = (*env)->GetMethodID(env, runnableClass, "run", "()V");
    (*env)->CallVoidMethod(env, runnable, run);
}
