/*
 * Stand-in for the Windows JNI library "jtessy" (jtessy.dll) that the Swing tools load with
 * System.loadLibrary("jtessy"); built here as libjtessy.so. It does the work on Linux with plain
 * POSIX calls: configuration folders from environment variables, the map "configuration XML ->
 * INI file" kept in a text file, file rights, locks as lock files, $(NAME) expansion of property
 * values. The Win32 file dialog, the tool windows and the compiler include lists of the host
 * program are not rebuilt: those calls report "cancelled" / "not running" / nothing found.
 * The usercode editor's document load/save (UsercodeDocument natives) is not in this stand-in.
 *
 * Folders, as the JNA stand-ins of stubs/native find them (Java system properties):
 * com.obbebex.library.appDataPath (default ~/.obbebex; the user configuration is in its config/),
 * com.obbebex.library.sysPath (default <installPath or working folder>/sys; configuration path
 * sys/config, help pages sys/help), com.obbebex.library.allUsersPath (default appData/allusers),
 * com.obbebex.library.version (default 3.1). The INI registered for a configuration file is kept
 * as "1/Configurations/<xml>=<ini>" in appData/settings.properties, where the desktop's
 * LIB_GetConfigurationFile reads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <sys/file.h>
#include <sys/wait.h>
#include <signal.h>

#define MAXP 4096

static char *jcopy(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* A Java system property, or the fallback. */
static void sysprop(JNIEnv *env, char *out, const char *name, const char *fallback) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, name));
    if (v) { char *c = jcopy(env, v); snprintf(out, MAXP, "%s", c); free(c); }
    else snprintf(out, MAXP, "%s", fallback);
}

static void appData(JNIEnv *env, char *out) {
    char def[MAXP]; snprintf(def, MAXP, "%s/.obbebex", getenv("HOME") ? getenv("HOME") : "/tmp");
    sysprop(env, out, "com.obbebex.library.appDataPath", def);
}

static void sysFolder(JNIEnv *env, char *out) {
    char inst[MAXP], cwd[MAXP], def[MAXP];
    if (!getcwd(cwd, sizeof cwd)) strcpy(cwd, ".");
    sysprop(env, inst, "com.obbebex.library.installPath", cwd);
    snprintf(def, MAXP, "%s/sys", inst);
    sysprop(env, out, "com.obbebex.library.sysPath", def);
}

static void mkdirs(const char *path) {
    char tmp[MAXP];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(tmp, 0755); *p = '/'; }
    mkdir(tmp, 0755);
}

/* ---- Configurations ---- */

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_Configurations_getAPPDATA(JNIEnv *env, jclass c, jboolean prior) {
    char p[MAXP]; appData(env, p); mkdirs(p);
    return (*env)->NewStringUTF(env, p);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_Configurations_getALLUSERAPPDATA(JNIEnv *env, jclass c, jboolean prior) {
    char p[MAXP], def[MAXP]; appData(env, def); strncat(def, "/allusers", MAXP - strlen(def) - 1);
    sysprop(env, p, "com.obbebex.library.allUsersPath", def); mkdirs(p);
    return (*env)->NewStringUTF(env, p);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_Configurations_getConfigPath(JNIEnv *env, jclass c, jboolean prior) {
    char p[MAXP]; sysFolder(env, p); strncat(p, "/config", MAXP - strlen(p) - 1);
    mkdirs(p);
    return (*env)->NewStringUTF(env, p);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_Configurations_getVersionImpl(JNIEnv *env, jclass c, jboolean prior) {
    char v[MAXP]; sysprop(env, v, "com.obbebex.library.version", "3.1");
    return (*env)->NewStringUTF(env, v);
}

/* The INI registered for a configuration file: key 1/Configurations/<xml> in appData/settings.properties. */
static void registry(JNIEnv *env, char *out) {
    appData(env, out); mkdirs(out);
    strncat(out, "/settings.properties", MAXP - strlen(out) - 1);
}

/* The key as java.util.Properties writes it: '\\', ' ', ':', '=', '#', '!' escaped. */
static void propertyKey(char *out, const char *xml) {
    size_t o = 0;
    for (const char *p = "1/Configurations/"; *p; p++) out[o++] = *p;
    for (const char *p = xml; *p && o < MAXP - 2; p++) {
        if (strchr("\\ :=#!", *p)) out[o++] = '\\';
        out[o++] = *p;
    }
    out[o] = 0;
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_Configurations_getIniFileImpl(JNIEnv *env, jclass c, jstring section) {
    char reg[MAXP], key[MAXP], line[2 * MAXP], result[MAXP];
    char *xml = jcopy(env, section);
    propertyKey(key, xml);
    size_t n = strlen(key);
    registry(env, reg);
    result[0] = 0;
    FILE *f = fopen(reg, "r");
    if (f) { /* the last entry wins, as Properties.load reads it */
        while (fgets(line, sizeof line, f))
            if (strncmp(line, key, n) == 0 && line[n] == '=') {
                line[strcspn(line, "\r\n")] = 0;
                size_t o = 0;
                for (char *p = line + n + 1; *p && o < MAXP - 1; p++) result[o++] = (*p == '\\' && p[1]) ? *++p : *p;
                result[o] = 0;
            }
        fclose(f);
    }
    free(xml);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_Configurations_setIniFileImpl(JNIEnv *env, jclass c, jstring section, jstring value) {
    char reg[MAXP], key[MAXP];
    char *xml = jcopy(env, section), *val = jcopy(env, value);
    propertyKey(key, xml);
    registry(env, reg);
    FILE *f = fopen(reg, "a");
    if (f) {
        fprintf(f, "%s=", key);
        for (char *p = val; *p; p++) { if (*p == '\\') fputc('\\', f); fputc(*p, f); }
        fputc('\n', f);
        fclose(f);
    }
    free(xml); free(val);
}

/* ---- FileUtilities ---- */

static jboolean access_ok(JNIEnv *env, jstring name, int mode) {
    char *p = jcopy(env, name);
    int ok = access(p, mode) == 0;
    if (!ok && mode == W_OK && access(p, F_OK) != 0) { /* a new file: the folder must be writable */
        char *slash = strrchr(p, '/');
        if (slash) { *slash = 0; ok = access(*p ? p : "/", W_OK) == 0; } else ok = access(".", W_OK) == 0;
    }
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static int run(const char *a0, const char *a1, const char *a2, const char *a3, int wait) {
    pid_t pid = fork();
    if (pid == 0) { execlp(a0, a0, a1, a2, a3, (char *) NULL); _exit(127); }
    if (pid < 0) return -1;
    if (!wait) return 0;
    int st; waitpid(pid, &st, 0);
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_FileUtilities_canReadImpl(JNIEnv *env, jclass c, jstring n) { return access_ok(env, n, R_OK); }
JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_FileUtilities_canWriteImpl(JNIEnv *env, jclass c, jstring n) { return access_ok(env, n, W_OK); }
JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_FileUtilities_canShellOpenImpl(JNIEnv *env, jclass c, jstring n) { return access_ok(env, n, R_OK); }
JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_FileUtilities_canShellEditImpl(JNIEnv *env, jclass c, jstring n) { return access_ok(env, n, W_OK); }

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_FileUtilities_openImpl(JNIEnv *env, jclass c, jstring n) {
    char *p = jcopy(env, n); run("xdg-open", p, NULL, NULL, 0); free(p);
}

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_FileUtilities_editImpl(JNIEnv *env, jclass c, jstring n) {
    char *p = jcopy(env, n);
    const char *ed = getenv("VISUAL") ? getenv("VISUAL") : "xdg-open";
    run(ed, p, NULL, NULL, 0); free(p);
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_FileUtilities_copyTree(JNIEnv *env, jclass c, jstring src, jstring dst) {
    char *s = jcopy(env, src), *d = jcopy(env, dst);
    mkdirs(d);
    char from[MAXP]; snprintf(from, MAXP, "%s/.", s);
    int r = run("cp", "-R", from, d, 1);
    free(s); free(d);
    return r;
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_FileUtilities_deleteDirectory(JNIEnv *env, jclass c, jstring dir) {
    char *d = jcopy(env, dir);
    int r = *d ? run("rm", "-rf", "--", d, 1) : -1;
    free(d);
    return r;
}

/* ---- LockManager: a lock is an flock()ed file under /tmp named after the resource ---- */

#define MAXLOCKS 64
static char *lockName[MAXLOCKS];
static int lockFd[MAXLOCKS];

static void lockPath(char *out, const char *res) {
    snprintf(out, MAXP, "/tmp/jtessy-lock-");
    size_t n = strlen(out);
    for (const char *p = res; *p && n < MAXP - 1; p++) out[n++] = (*p == '/' || *p == '\\' || *p == ':') ? '_' : *p;
    out[n] = 0;
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_LockManager_getLockImpl(JNIEnv *env, jclass c, jstring resource, jint action) {
    if (action & 0x8) return 0; /* LCKMGR_NO_LOCK */
    char *res = jcopy(env, resource), path[MAXP];
    lockPath(path, res);
    int fd = open(path, O_CREAT | O_RDWR, 0644);
    int op = (action & 0x1) ? LOCK_EX : LOCK_SH;
    if (fd < 0 || flock(fd, op | ((action & 0x4) ? 0 : LOCK_NB)) != 0) {
        if (fd >= 0) close(fd);
        free(res);
        return -1;
    }
    for (int i = 0; i < MAXLOCKS; i++)
        if (!lockName[i]) { lockName[i] = res; lockFd[i] = fd; return 0; }
    close(fd); free(res);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_LockManager_releaseLockImpl(JNIEnv *env, jclass c, jstring resource) {
    char *res = jcopy(env, resource);
    int r = -1;
    for (int i = 0; i < MAXLOCKS; i++)
        if (lockName[i] && strcmp(lockName[i], res) == 0) {
            close(lockFd[i]); free(lockName[i]); lockName[i] = NULL; r = 0; break;
        }
    free(res);
    return r;
}

/* A running instance holds the lock file of its window class. */
JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_LockManager_isInstanceRunning(JNIEnv *env, jclass c, jstring windowClass) {
    char *res = jcopy(env, windowClass), path[MAXP];
    lockPath(path, res); free(res);
    int fd = open(path, O_RDONLY);
    if (fd < 0) return JNI_FALSE;
    int busy = flock(fd, LOCK_EX | LOCK_NB) != 0;
    close(fd);
    return busy ? JNI_TRUE : JNI_FALSE;
}

/* ---- Help: opens sys/help/<chapter>.html when it is there ---- */

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_Help_openHelpImpl(JNIEnv *env, jclass c, jstring chapter) {
    char *ch = jcopy(env, chapter), path[MAXP], sys[MAXP];
    sysFolder(env, sys);
    snprintf(path, MAXP, "%s/help/%s.html", sys, ch);
    if (access(path, R_OK) == 0) run("xdg-open", path, NULL, NULL, 0);
    else fprintf(stderr, "jtessy: no help page %s\n", path);
    free(ch);
}

/* ---- PropertyList: $(NAME) references ---- */

typedef struct { char *name, *value; } Var;

static int readVars(JNIEnv *env, jobject list, Var **out) {
    jclass listC = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listC, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listC, "get", "(I)Ljava/lang/Object;");
    int n = list ? (*env)->CallIntMethod(env, list, size) : 0;
    Var *v = calloc(n + 1, sizeof(Var));
    for (int i = 0; i < n; i++) {
        jobject sp = (*env)->CallObjectMethod(env, list, get, i);
        jclass spC = (*env)->GetObjectClass(env, sp);
        v[i].name = jcopy(env, (jstring) (*env)->GetObjectField(env, sp, (*env)->GetFieldID(env, spC, "fName", "Ljava/lang/String;")));
        v[i].value = jcopy(env, (jstring) (*env)->GetObjectField(env, sp, (*env)->GetFieldID(env, spC, "fValue", "Ljava/lang/String;")));
    }
    *out = v;
    return n;
}

static void freeVars(Var *v, int n) {
    for (int i = 0; i < n; i++) { free(v[i].name); free(v[i].value); }
    free(v);
}

static const char *lookup(Var *v, int n, const char *name) {
    for (int i = n - 1; i >= 0; i--) if (strcmp(v[i].name, name) == 0) return v[i].value;
    return getenv(name);
}

/* Replaces each known $(NAME), also inside the values it brings in (depth-limited against cycles). */
static void expandInto(char *out, size_t cap, const char *in, Var *v, int n, int depth) {
    size_t o = 0;
    while (*in && o < cap - 1) {
        const char *end;
        if (in[0] == '$' && in[1] == '(' && (end = strchr(in + 2, ')')) != NULL && depth < 16) {
            char name[MAXP]; size_t len = end - in - 2;
            if (len >= MAXP) len = MAXP - 1;
            memcpy(name, in + 2, len); name[len] = 0;
            const char *val = lookup(v, n, name);
            if (val) {
                char sub[MAXP]; expandInto(sub, sizeof sub, val, v, n, depth + 1);
                for (const char *s = sub; *s && o < cap - 1; s++) out[o++] = *s;
                in = end + 1;
                continue;
            }
        }
        out[o++] = *in++;
    }
    out[o] = 0;
}

static jstring field(JNIEnv *env, jobject sp, const char *name) {
    jclass spC = (*env)->GetObjectClass(env, sp);
    return (jstring) (*env)->GetObjectField(env, sp, (*env)->GetFieldID(env, spC, name, "Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_obbebex_ee_property_PropertyList_expand(JNIEnv *env, jobject self, jobject prop, jobject list) {
    Var *v; int n = readVars(env, list, &v);
    char *in = jcopy(env, field(env, prop, "fValue")), out[MAXP];
    expandInto(out, sizeof out, in, v, n, 0);
    free(in); freeVars(v, n);
    return (*env)->NewStringUTF(env, out);
}

/* Puts $(NAME) in place of the longest property value (expanded) that starts the path. */
JNIEXPORT jstring JNICALL Java_com_obbebex_ee_property_PropertyList_collapse(JNIEnv *env, jobject self, jobject prop, jobject list) {
    Var *v; int n = readVars(env, list, &v);
    char *in = jcopy(env, field(env, prop, "fValue")), *self_name = jcopy(env, field(env, prop, "fName"));
    char out[MAXP], best[MAXP];
    size_t bestLen = 0;
    for (int i = 0; i < n; i++) {
        char val[MAXP]; expandInto(val, sizeof val, v[i].value, v, n, 0);
        size_t len = strlen(val);
        if (len > bestLen && strcmp(v[i].name, self_name) != 0 && strncmp(in, val, len) == 0
                && (in[len] == 0 || in[len] == '/' || in[len] == '\\')) {
            bestLen = len; snprintf(best, MAXP, "%s", v[i].name);
        }
    }
    if (bestLen) snprintf(out, MAXP, "$(%s)%s", best, in + bestLen); else snprintf(out, MAXP, "%s", in);
    free(in); free(self_name); freeVars(v, n);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_ee_property_PropertyList_simpleCollapse(JNIEnv *env, jclass c, jstring value, jstring key, jstring replace) {
    char *val = jcopy(env, value), *k = jcopy(env, key), *rep = jcopy(env, replace), out[MAXP];
    size_t len = strlen(rep);
    if (len && strncmp(val, rep, len) == 0) snprintf(out, MAXP, "$(%s)%s", k, val + len);
    else snprintf(out, MAXP, "%s", val);
    free(val); free(k); free(rep);
    return (*env)->NewStringUTF(env, out);
}

/* ---- FileChooser: the Win32 dialog is not rebuilt; the stand-in reports "cancelled" ---- */

static jobject cancelled(JNIEnv *env) {
    jclass rc = (*env)->FindClass(env, "com/obbebex/tessy/library/FileChooser$FileChooserResult");
    jmethodID ctor = (*env)->GetMethodID(env, rc, "<init>", "(ZLjava/util/List;)V");
    jclass al = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, al, (*env)->GetMethodID(env, al, "<init>", "()V"));
    return (*env)->NewObject(env, rc, ctor, JNI_FALSE, list);
}

JNIEXPORT jobject JNICALL Java_com_obbebex_tessy_library_FileChooser_chooseFileImpl(JNIEnv *env, jobject self, jboolean open, jstring title, jstring dir, jint flags) { return cancelled(env); }
JNIEXPORT jobject JNICALL Java_com_obbebex_tessy_library_FileChooser_chooseDirectoryImpl(JNIEnv *env, jobject self, jstring title, jstring dir, jint flags) { return cancelled(env); }

/* ---- CompilerOptions: no compiler database here, the include lists stay empty ---- */

JNIEXPORT jobject JNICALL Java_com_obbebex_tessy_library_CompilerOptions_getIncludeList(JNIEnv *env, jclass c, jobject list, jlong id, jstring subtype) { return list; }
JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_library_CompilerOptions_getIncludeListAsText(JNIEnv *env, jclass c, jlong id, jobject list) { return (*env)->NewStringUTF(env, ""); }

/* ---- ToolManager: the tools are started as processes; window handling is not rebuilt ---- */

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_ToolManager_createProcess(JNIEnv *env, jclass c, jstring cmd) {
    char *cl = jcopy(env, cmd);
    pid_t pid = fork();
    if (pid == 0) { execl("/bin/sh", "sh", "-c", cl, (char *) NULL); _exit(127); }
    free(cl);
    return pid > 0 ? pid : 0;
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_ToolManager_killProcess(JNIEnv *env, jclass c, jint h) { return h > 0 ? kill(h, SIGTERM) : -1; }

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_ToolManager_isProcessRunning(JNIEnv *env, jclass c, jint h) {
    if (h <= 0) return JNI_FALSE;
    int st;
    return waitpid(h, &st, WNOHANG) == 0 ? JNI_TRUE : JNI_FALSE;
}

#define MAXTOOLS 16
static pid_t toolPid[MAXTOOLS];
static int toolMode[MAXTOOLS];

static int slot(int toolId) { int i = 0; while (toolId > 1 && i < MAXTOOLS - 1) { toolId >>= 1; i++; } return i; }

static int toolRunning(int toolId) {
    pid_t p = toolPid[slot(toolId)];
    int st;
    return p > 0 && waitpid(p, &st, WNOHANG) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_ToolManager_startToolImpl1(JNIEnv *env, jclass c, jint toolId, jint mode, jstring callback, jint ctx, jint flags, jint wnd) {
    jint pid = Java_com_obbebex_tessy_library_ToolManager_createProcess(env, c, callback);
    toolPid[slot(toolId)] = pid; toolMode[slot(toolId)] = mode;
    return pid > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_ToolManager_startToolImpl2(JNIEnv *env, jclass c, jint toolId, jint ctx, jstring callback) {
    return Java_com_obbebex_tessy_library_ToolManager_startToolImpl1(env, c, toolId, 0, callback, ctx, 0, 0);
}

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_ToolManager_finishedToolImpl(JNIEnv *env, jclass c, jint toolId) { toolPid[slot(toolId)] = 0; }
JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_ToolManager_isRunningImpl1(JNIEnv *env, jclass c, jint toolId) { return toolRunning(toolId) ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_library_ToolManager_isRunningImpl2(JNIEnv *env, jclass c) {
    for (int i = 0; i < MAXTOOLS; i++) if (toolRunning(1 << i)) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_ToolManager_getModeImpl(JNIEnv *env, jclass c, jint toolId) { return toolMode[slot(toolId)]; }
JNIEXPORT jint JNICALL Java_com_obbebex_tessy_library_ToolManager_getToolWindowImpl(JNIEnv *env, jclass c, jint toolId) { return 0; }
JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_ToolManager_activateApplicationImpl(JNIEnv *env, jclass c, jint toolId) { }

JNIEXPORT void JNICALL Java_com_obbebex_tessy_library_ToolManager_waitApplicationImpl(JNIEnv *env, jclass c, jint toolId, jint timeout) {
    for (int t = 0; toolRunning(toolId) && (timeout < 0 || t < timeout); t += 100) usleep(100000);
}
