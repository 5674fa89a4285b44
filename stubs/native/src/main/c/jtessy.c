/*
 * Stand-in for the Windows JNI library "jtessy" (jtessy.dll) that the Swing tools load with
 * System.loadLibrary("jtessy"); built here as libjtessy.so. It does the work on Linux with plain
 * POSIX calls: configuration folders from environment variables, the map "configuration XML ->
 * INI file" kept in a text file, file rights, locks as lock files, $(NAME) expansion of property
 * values. The Win32 file dialog, the tool windows and the compiler include lists of the host
 * program are not rebuilt: those calls report "cancelled" / "not running" / nothing found.
 * The usercode editor's document load/save (UsercodeDocument natives): see the last section.
 *
 * Folders, as the JNA stand-ins of stubs/native find them (Java system properties):
 * com.obbebex.library.appDataPath (default ~/.obbebex; the user configuration is in its config/),
 * com.obbebex.library.sysPath (default <installPath or working folder>/sys; configuration path
 * sys/config, help pages sys/help), com.obbebex.library.allUsersPath (default appData/allusers),
 * com.obbebex.library.version (default 3.1). The INI registered for a configuration file is kept
 * as "1/Configurations/<xml>=<ini>" in appData/settings.properties, where the desktop's
 * LIB_GetConfigurationFile reads it.
 */
#define _GNU_SOURCE /* nftw */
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

/* ---- UsercodeDocument: the user code of one test object, kept in the module's test database ----
 *
 * ue <project> <module> <testobject> <pdb>: <pdb> is the project database (<root>/tessy/tessy.pdbx
 * or its folder). The module is the folder under it whose module.xml is named <module>; the test
 * object, its test cases and test steps (ids, numbers, names, repeat counts) come from module.xml
 * and .database/.tdb/<ID in hex>/testobject.xml, as the program writes them. The prologs and
 * epilogs (C source, user part) are read from and written to the module's test database
 * (.database/DERBY) through the test-data daemon DBD, in the form the program's TestDatabase uses:
 * kind 6 (prolog) / 7 (epilog), key (test object id, test item id; 0 for the test object), Base64
 * text. DBD's port is the Java preference Obbebex/<wsIdentifier, default tessy>/DB, key Port.
 * Declarations, definitions and stub code are not loaded or stored.
 */

#include <ftw.h>
#include <ctype.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static char *readFile(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END); long n = ftell(f); fseek(f, 0, SEEK_SET);
    char *s = malloc(n + 1);
    n = fread(s, 1, n, f); s[n] = 0; fclose(f);
    return s;
}

/* The value of attribute name in the element starting at tag (up to its '>'); "" if absent. */
static void attr(const char *tag, const char *name, char *out, size_t cap) {
    const char *end = strchr(tag, '>'), *p = tag;
    size_t n = strlen(name);
    out[0] = 0;
    while ((p = strstr(p, name)) != NULL && (!end || p < end)) {
        if (isspace((unsigned char) p[-1]) && p[n] == '=' && p[n + 1] == '"') {
            const char *v = p + n + 2, *q = strchr(v, '"');
            size_t len = q ? (size_t) (q - v) : 0;
            if (len >= cap) len = cap - 1;
            memcpy(out, v, len); out[len] = 0;
            return;
        }
        p += n;
    }
}

static const char *wantedModule;
static char foundModule[MAXP];

static int findModule(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    const char *base = path + ftw->base;
    if (type != FTW_F || strcmp(base, "module.xml") != 0) return 0;
    char *xml = readFile(path), name[MAXP];
    const char *tag = xml ? strstr(xml, "<module") : NULL;
    if (tag) attr(tag, "name", name, sizeof name);
    int hit = tag && strcmp(name, wantedModule) == 0;
    if (hit) { snprintf(foundModule, MAXP, "%.*s", (int) ftw->base - 1, path); }
    free(xml);
    return hit;
}

/* The module folder (holding module.xml) of the document; 0 if not found. */
static int moduleFolder(JNIEnv *env, jobject doc, char *out) {
    jclass c = (*env)->GetObjectClass(env, doc);
    char *pdb = jcopy(env, (jstring) (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, c, "fPDBFile", "Ljava/lang/String;")));
    char *module = jcopy(env, (jstring) (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, c, "fModuleName", "Ljava/lang/String;")));
    struct stat st;
    if (stat(pdb, &st) == 0 && !S_ISDIR(st.st_mode)) { char *slash = strrchr(pdb, '/'); if (slash) *slash = 0; }
    wantedModule = module; foundModule[0] = 0;
    nftw(*pdb ? pdb : ".", findModule, 16, FTW_PHYS);
    snprintf(out, MAXP, "%s", foundModule);
    free(pdb); free(module);
    return out[0] != 0;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *base64(const char *s) {
    size_t n = strlen(s), o = 0;
    char *r = malloc(n / 3 * 4 + 5);
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) s[i] << 16 | (i + 1 < n ? (unsigned char) s[i + 1] << 8 : 0) | (i + 2 < n ? (unsigned char) s[i + 2] : 0);
        r[o++] = B64[v >> 18 & 63]; r[o++] = B64[v >> 12 & 63];
        r[o++] = i + 1 < n ? B64[v >> 6 & 63] : '='; r[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    r[o] = 0;
    return r;
}

/* Decodes the first Base64 group of s (up to ':' or the end). */
static char *unbase64(const char *s) {
    char *r = malloc(strlen(s) + 1);
    size_t o = 0; unsigned v = 0; int bits = 0;
    for (; *s && *s != ':' && *s != '='; s++) {
        const char *p = strchr(B64, *s);
        if (!p) continue;
        v = v << 6 | (unsigned) (p - B64); bits += 6;
        if (bits >= 8) { bits -= 8; r[o++] = (char) (v >> bits & 0xff); }
    }
    r[o] = 0;
    return r;
}

/* ---- the DBD connection ---- */

static int dbdPort(JNIEnv *env) {
    char ws[MAXP], node[MAXP];
    sysprop(env, ws, "wsIdentifier", "tessy");
    snprintf(node, MAXP, "Obbebex/%s/DB", ws);
    jclass pc = (*env)->FindClass(env, "java/util/prefs/Preferences");
    jobject root = (*env)->CallStaticObjectMethod(env, pc, (*env)->GetStaticMethodID(env, pc, "userRoot", "()Ljava/util/prefs/Preferences;"));
    jobject n = (*env)->CallObjectMethod(env, root, (*env)->GetMethodID(env, pc, "node", "(Ljava/lang/String;)Ljava/util/prefs/Preferences;"), (*env)->NewStringUTF(env, node));
    return (*env)->CallIntMethod(env, n, (*env)->GetMethodID(env, pc, "getInt", "(Ljava/lang/String;I)I"), (*env)->NewStringUTF(env, "Port"), 0);
}

static int sendAll(int fd, const char *s, size_t n) {
    while (n > 0) { ssize_t w = write(fd, s, n); if (w <= 0) return -1; s += w; n -= w; }
    return 0;
}

static int readLine(int fd, char *out, size_t cap) {
    size_t o = 0; char c;
    while (read(fd, &c, 1) == 1) {
        if (c == '\n') { out[o] = 0; return 0; }
        if (c != '\r' && o < cap - 1) out[o++] = c;
    }
    out[o] = 0;
    return -1;
}

/* Connects to DBD and opens the module's test database; -1 on failure. */
static int dbdOpen(JNIEnv *env, const char *module) {
    int port = dbdPort(env);
    if (port == 0) { fprintf(stderr, "jtessy: the test-data daemon DBD is not running\n"); return -1; }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    char req[2 * MAXP], line[MAXP];
    snprintf(req, sizeof req, "CONNECT\n%s/.database/DERBY\n", module);
    if (fd < 0 || connect(fd, (struct sockaddr *) &a, sizeof a) != 0 || sendAll(fd, req, strlen(req)) != 0 || readLine(fd, line, sizeof line) != 0) {
        fprintf(stderr, "jtessy: cannot reach DBD on port %d\n", port);
        if (fd >= 0) close(fd);
        return -1;
    }
    return fd;
}

static void dbdClose(int fd) { sendAll(fd, "DISCONNECT\n", 11); close(fd); }

/* The stored text of kind (6 prolog, 7 epilog) of an item, decoded; NULL if there is none. */
static char *dbdRead(int fd, int kind, jlong to, jlong item) {
    char req[256], line[MAXP];
    snprintf(req, sizeof req, "READ\n%d\n%lld\n%lld\n", kind, (long long) to, (long long) item);
    if (sendAll(fd, req, strlen(req)) != 0 || readLine(fd, line, sizeof line) != 0) return NULL;
    int n = atoi(line) > 0 ? atoi(line) : 0;
    char *data = calloc(n + 1, 1), *result = NULL;
    for (int got = 0, r; got < n && (r = read(fd, data + got, n - got)) > 0; got += r) ;
    readLine(fd, line, sizeof line); /* ack */
    char *text = strchr(data, '\n'); /* after the "<n> <n>" line */
    if (text && text[1]) result = unbase64(text + 1);
    free(data);
    return result;
}

static int dbdExists(int fd, jlong to, jlong item) {
    char req[256], line[MAXP];
    snprintf(req, sizeof req, "EXISTS_TESTSTEP\n%lld\n%lld\n", (long long) to, (long long) item);
    sendAll(fd, req, strlen(req)); readLine(fd, line, sizeof line);
    int exists = atoi(line) != 0;
    readLine(fd, line, sizeof line); /* ack */
    return exists;
}

static void dbdWrite(int fd, int kind, jlong to, jlong item, const char *text) {
    char req[512], line[MAXP];
    if (!dbdExists(fd, to, item)) {
        snprintf(req, sizeof req, "INSERT\n%lld\n%lld\n", (long long) to, (long long) item);
        sendAll(fd, req, strlen(req)); readLine(fd, line, sizeof line);
    }
    char *data = *text ? base64(text) : strdup("");
    size_t n = strlen(data);
    char info[64]; snprintf(info, sizeof info, "%zu %zu\n", n, n);
    snprintf(req, sizeof req, "UPDATE\n%d\n%lld\n%lld\n%zu\n%s", kind, (long long) to, (long long) item, strlen(info) + n, info);
    sendAll(fd, req, strlen(req)); sendAll(fd, data, n);
    readLine(fd, line, sizeof line); /* ack */
    free(data);
}

/* ---- the model objects ---- */

#define PROLOG_KEY 1      /* PrologEpilogObject.getKey(SOURCE, PROLOG, USER) */
#define EPILOG_KEY 0x100  /* PrologEpilogObject.getKey(SOURCE, EPILOG, USER) */

static void loadCode(JNIEnv *env, int fd, jobject item, jlong to, jlong id) {
    jmethodID set = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/obbebex/uce/model/PrologEpilogObject"), "setCode", "(ILjava/lang/String;)V");
    for (int kind = 6; kind <= 7 && fd >= 0; kind++) {
        char *text = dbdRead(fd, kind, to, id);
        if (text) (*env)->CallVoidMethod(env, item, set, kind == 6 ? PROLOG_KEY : EPILOG_KEY, (*env)->NewStringUTF(env, text));
        free(text);
    }
}

/* An item's own name, or "" where it only repeats the number the editor shows anyway. */
static jstring itemName(JNIEnv *env, const char *tag, const char *number) {
    char name[MAXP]; attr(tag, "name", name, sizeof name);
    return (*env)->NewStringUTF(env, strcmp(name, number) == 0 ? "" : name);
}

JNIEXPORT void JNICALL Java_com_obbebex_uce_model_UsercodeDocument_UsercodeDocumentImpl(JNIEnv *env, jobject doc, jstring project, jstring module, jstring testobject, jstring pdb) {
    char folder[MAXP], path[2 * MAXP], value[MAXP], number[64];
    char *name = jcopy(env, testobject), *xml = NULL, *items = NULL;
    const char *tag = NULL;
    if (moduleFolder(env, doc, folder)) {
        snprintf(path, sizeof path, "%s/module.xml", folder);
        xml = readFile(path);
        for (tag = xml; tag && (tag = strstr(tag, "<testobject ")) != NULL; tag++) {
            attr(tag, "name", value, sizeof value);
            if (strcmp(value, name) == 0) break;
        }
    }
    if (!tag) {
        char *m = jcopy(env, module), *p = jcopy(env, pdb), msg[3 * MAXP];
        snprintf(msg, sizeof msg, "no test object %s in module %s under %s", name, m, p);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
        free(m); free(p); free(name); free(xml);
        return;
    }
    attr(tag, "id", value, sizeof value);
    jlong to = atoll(value);
    jclass mc = (*env)->FindClass(env, "com/obbebex/uce/model/Module"), toc = (*env)->FindClass(env, "com/obbebex/uce/model/TestObject");
    jclass tcc = (*env)->FindClass(env, "com/obbebex/uce/model/TestCase"), tsc = (*env)->FindClass(env, "com/obbebex/uce/model/TestStep");
    jobject mod = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, doc), "fModule", "Lcom/obbebex/uce/model/Module;"));
    jobject tob = (*env)->NewObject(env, toc, (*env)->GetMethodID(env, toc, "<init>", "(Lcom/obbebex/uce/model/Module;Ljava/lang/String;J)V"), mod, testobject, to);
    (*env)->CallVoidMethod(env, mod, (*env)->GetMethodID(env, mc, "addTestObject", "(Lcom/obbebex/uce/model/TestObject;)V"), tob);
    int fd = dbdOpen(env, folder);
    loadCode(env, fd, tob, to, 0);

    snprintf(path, sizeof path, "%s/.database/.tdb/%08llX/testobject.xml", folder, (long long) to);
    items = readFile(path);
    jobject tc = NULL;
    int steps = 0;
    for (const char *p = items; p && (p = strchr(p, '<')) != NULL; p++) {
        if (strncmp(p, "<testcase ", 10) == 0) {
            attr(p, "testcase_number", number, sizeof number); attr(p, "id", value, sizeof value);
            jlong id = atoll(value);
            tc = (*env)->NewObject(env, tcc, (*env)->GetMethodID(env, tcc, "<init>", "(Lcom/obbebex/uce/model/TestObject;Ljava/lang/String;JI)V"), tob, itemName(env, p, number), id, atoi(number));
            (*env)->CallVoidMethod(env, tob, (*env)->GetMethodID(env, toc, "addTestCase", "(Lcom/obbebex/uce/model/TestCase;)V"), tc);
            loadCode(env, fd, tc, to, id);
            steps = 0;
        } else if (strncmp(p, "<teststep ", 10) == 0 && tc) {
            char repeat[64], tcNumber[64], full[160];
            attr(p, "id", value, sizeof value); attr(p, "repeat_count", repeat, sizeof repeat);
            jlong id = atoll(value);
            snprintf(tcNumber, sizeof tcNumber, "%d", (*env)->GetIntField(env, tc, (*env)->GetFieldID(env, tcc, "fTestCaseNumber", "I")));
            snprintf(full, sizeof full, "%s.%d", tcNumber, ++steps);
            jobject ts = (*env)->NewObject(env, tsc, (*env)->GetMethodID(env, tsc, "<init>", "(Lcom/obbebex/uce/model/TestCase;Ljava/lang/String;JIJ)V"), tc, itemName(env, p, full), id, steps, (jlong) (*repeat ? atoll(repeat) : 1));
            (*env)->CallVoidMethod(env, tc, (*env)->GetMethodID(env, tcc, "addTestStep", "(Lcom/obbebex/uce/model/TestStep;)V"), ts);
            loadCode(env, fd, ts, to, id);
        }
    }
    if (fd >= 0) dbdClose(fd);
    free(name); free(xml); free(items);
}

/* The code of key without carriage returns and surrounding white space, as the program stores it. */
static char *codeOf(JNIEnv *env, jobject item, int key) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/obbebex/uce/model/PrologEpilogObject"), "getCode", "(I)Ljava/lang/String;");
    char *s = jcopy(env, (jstring) (*env)->CallObjectMethod(env, item, get, key)), *o = s, *start;
    for (char *p = s; *p; p++) if (*p != '\r') *o++ = *p;
    *o = 0;
    while (o > s && isspace((unsigned char) o[-1])) *--o = 0;
    for (start = s; isspace((unsigned char) *start); start++) ;
    memmove(s, start, strlen(start) + 1);
    return s;
}

static void saveCode(JNIEnv *env, int fd, jobject item, jlong to, jlong id) {
    char *prolog = codeOf(env, item, PROLOG_KEY), *epilog = codeOf(env, item, EPILOG_KEY);
    if (*prolog || *epilog || dbdExists(fd, to, id)) { /* an item without code and row gets none */
        dbdWrite(fd, 6, to, id, prolog);
        dbdWrite(fd, 7, to, id, epilog);
    }
    free(prolog); free(epilog);
}

static jobject listGet(JNIEnv *env, jobject list, int i) {
    return (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "get", "(I)Ljava/lang/Object;"), i);
}

static int listSize(JNIEnv *env, jobject list) {
    return (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "size", "()I"));
}

static jlong idOf(JNIEnv *env, jobject item) {
    return (*env)->CallLongMethod(env, item, (*env)->GetMethodID(env, (*env)->FindClass(env, "com/obbebex/uce/model/PrologEpilogObject"), "getId", "()J"));
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_uce_model_UsercodeDocument_saveImpl(JNIEnv *env, jobject doc, jobject parent) {
    char folder[MAXP];
    int fd;
    if (!moduleFolder(env, doc, folder) || (fd = dbdOpen(env, folder)) < 0) return JNI_FALSE;
    jclass dc = (*env)->GetObjectClass(env, doc);
    jobject mod = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, dc, "fModule", "Lcom/obbebex/uce/model/Module;"));
    jobject tob = (*env)->CallObjectMethod(env, mod, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mod), "getFirstTestObject", "()Lcom/obbebex/uce/model/TestObject;"));
    jlong to = idOf(env, tob);
    saveCode(env, fd, tob, to, 0);
    jobject cases = (*env)->CallObjectMethod(env, tob, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tob), "getTestCases", "()Ljava/util/List;"));
    for (int i = 0; i < listSize(env, cases); i++) {
        jobject tc = listGet(env, cases, i);
        saveCode(env, fd, tc, to, idOf(env, tc));
        jobject steps = (*env)->CallObjectMethod(env, tc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tc), "getTestSteps", "()Ljava/util/List;"));
        for (int j = 0; j < listSize(env, steps); j++) saveCode(env, fd, listGet(env, steps, j), to, idOf(env, listGet(env, steps, j)));
    }
    char line[MAXP];
    int ok = sendAll(fd, "COMMIT\n", 7) == 0 && readLine(fd, line, sizeof line) == 0;
    dbdClose(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}
