/*
 * Stand-in for the daemon's native "volumewatcher" library (VolumeWatcher's natives), whose real
 * version is operating-system code that is not here. It polls: about once a second it looks at
 * every directory added so far and calls volumeMounted(path) when one appears, and
 * volumeWillBeUnmounted(path) then volumeUnmounted(path) when one goes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

struct directory {
	char *path;
	int present;
	struct directory *next;
};

struct watcher {
	jobject object;
	struct directory *directories;
	struct watcher *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct watcher *watchers;

static int is_directory(const char *path) {
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* The watcher of a VolumeWatcher object; called with the lock held. */
static struct watcher *find_watcher(JNIEnv *env, jobject object) {
	struct watcher *w;
	for (w = watchers; w != NULL; w = w->next) {
		if ((*env)->IsSameObject(env, w->object, object)) {
			return w;
		}
	}
	return NULL;
}

static void call(JNIEnv *env, jobject object, const char *method, const char *path) {
	jclass cls = (*env)->GetObjectClass(env, object);
	jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)V");
	jstring jpath = (*env)->NewStringUTF(env, path);
	(*env)->CallVoidMethod(env, object, id, jpath);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, jpath);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_VolumeWatcher_nativeInitialize(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_VolumeWatcher_nativeCtor(JNIEnv *env, jobject object) {
	struct watcher *w = calloc(1, sizeof(struct watcher));
	w->object = (*env)->NewGlobalRef(env, object);
	pthread_mutex_lock(&lock);
	w->next = watchers;
	watchers = w;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_VolumeWatcher_nativeAddDirectory(JNIEnv *env, jobject object, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct directory *d = calloc(1, sizeof(struct directory));
	struct watcher *w;
	d->path = strdup(path);
	d->present = is_directory(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);

	pthread_mutex_lock(&lock);
	w = find_watcher(env, object);
	if (w != NULL) {
		d->next = w->directories;
		w->directories = d;
	} else {
		free(d->path);
		free(d);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_VolumeWatcher_nativeInitializeDirectoryLoop(JNIEnv *env, jobject object) {
}

JNIEXPORT void JNICALL Java_com_velvifen_daemon_VolumeWatcher_nativeWatchDirectories(JNIEnv *env, jobject object) {
	for (;;) {
		struct directory *d;
		struct watcher *w;
		sleep(1);

		pthread_mutex_lock(&lock);
		w = find_watcher(env, object);
		d = w == NULL ? NULL : w->directories;
		pthread_mutex_unlock(&lock);

		/* entries are only ever prepended, so the list from here on stays valid unlocked */
		for (; d != NULL; d = d->next) {
			int present = is_directory(d->path);
			if (present == d->present) {
				continue;
			}
			d->present = present;
			if (present) {
				call(env, object, "volumeMounted", d->path);
			} else {
				call(env, object, "volumeWillBeUnmounted", d->path);
				call(env, object, "volumeUnmounted", d->path);
			}
		}
	}
}
