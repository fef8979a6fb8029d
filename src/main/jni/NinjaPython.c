// JNI half of NinjaPython: embeds Python (Debian's Python 3 here).
#include <Python.h>
#include <dlfcn.h>
#include <jni.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_selsaria_ninjapython_NinjaPython_##name

#if defined __aarch64__
#define CPU "ARM64"
#elif defined __arm__
#define CPU "ARM"
#elif defined __x86_64__
#define CPU "X86_64"
#else
#define CPU "X86"
#endif

static int logStatus = 1, logInput, logOutput;

static void Log(JNIEnv *env, const char *msg) {
	jclass ba = (*env)->FindClass(env, "anywheresoftware/b4a/BA");
	jmethodID log = (*env)->GetStaticMethodID(env, ba, "Log", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, ba, log, (*env)->NewStringUTF(env, msg));
}

F(void, Finalize)(JNIEnv *env, jobject self) {
	Py_Finalize();
	if (logStatus) Log(env, "[NinjaPython] Python finalized");
}

//
// Start (or restart) Python on the stdlib installed in stdlibDir
//
F(jint, init)(JNIEnv *env, jobject self, jstring stdlibDir) {
	if (Py_IsInitialized())
		Java_com_selsaria_ninjapython_NinjaPython_Finalize(env, self);
	// lib-dynload modules need libpython's symbols made global
	dlopen(SONAME, RTLD_NOW | RTLD_GLOBAL);
	const char *dir = (*env)->GetStringUTFChars(env, stdlibDir, 0);
	wchar_t path[4096];
	swprintf(path, 4096, L"%s/Lib:%s/lib-dynload", dir, dir);
	(*env)->ReleaseStringUTFChars(env, stdlibDir, dir);
	Py_SetPath(path);
	Py_InitializeEx(0);
	if (logStatus) Log(env, "[NinjaPython] Python started");
	return 0;
}

F(jstring, getCpuFamily)(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, CPU);
}

F(jint, AddImportPath)(JNIEnv *env, jobject self, jstring Path) {
	const char *dir = (*env)->GetStringUTFChars(env, Path, 0);
	PyObject *item = PyUnicode_FromString(dir);
	int result = PyList_Append(PySys_GetObject("path"), item);
	Py_DECREF(item);
	(*env)->ReleaseStringUTFChars(env, Path, dir);
	return result;
}

//
// Run code in __main__; return what it printed to stdout and stderr
//
F(jstring, Execute)(JNIEnv *env, jobject self, jstring PyCode) {
	const char *code = (*env)->GetStringUTFChars(env, PyCode, 0);
	if (logInput) Log(env, code);
	PyObject *io = PyImport_ImportModule("io");
	PyObject *buffer = PyObject_CallMethod(io, "StringIO", NULL);
	PyObject *out = PySys_GetObject("stdout"), *err = PySys_GetObject("stderr");
	Py_XINCREF(out);
	Py_XINCREF(err);
	PySys_SetObject("stdout", buffer);
	PySys_SetObject("stderr", buffer);
	PyObject *globals = PyModule_GetDict(PyImport_AddModule("__main__"));
	PyObject *result = PyRun_String(code, Py_file_input, globals, globals);
	if (!result) PyErr_Print();
	PyObject *text = PyObject_CallMethod(buffer, "getvalue", NULL);
	PySys_SetObject("stdout", out);
	PySys_SetObject("stderr", err);
	if (logOutput) Log(env, PyUnicode_AsUTF8(text));
	jstring printed = (*env)->NewStringUTF(env, PyUnicode_AsUTF8(text));
	Py_XDECREF(result);
	Py_XDECREF(out);
	Py_XDECREF(err);
	Py_DECREF(text);
	Py_DECREF(buffer);
	Py_DECREF(io);
	(*env)->ReleaseStringUTFChars(env, PyCode, code);
	return printed;
}

F(void, LogStatusMessages)(JNIEnv *env, jobject self, jboolean Enabled) {
	logStatus = Enabled;
}

F(void, LogInput)(JNIEnv *env, jobject self, jboolean Enabled) {
	logInput = Enabled;
}

F(void, LogOutput)(JNIEnv *env, jobject self, jboolean Enabled) {
	logOutput = Enabled;
}
