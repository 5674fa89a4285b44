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

/* ---- UsercodeDocument: the user code of one test object, kept where the desktop keeps it ----
 *
 * ue <project> <module> <testobject> <pdb>: <pdb> is the project file <root>/tessy/tessy.pdbx (or
 * its folder). The test object, its test cases and test steps (ids, numbers, names, repeat counts)
 * come from the project database <pdb folder>/persist/tessy/tessydb, which the desktop keeps in
 * embedded Derby: it is opened here through JDBC (the Derby jars on the class path) for the time of
 * a load or a save, so the desktop must be closed meanwhile. The names, the traceable functions and
 * the stub functions (the stubs the test object calls, with their heads) come from the module's
 * interface database .database/.idb in its folder persist/tessy/project/.../<module id in hex>.
 * The user code is read from and written to the module's test database (.database/DERBY) through
 * the test-data daemon DBD, in the forms the program's TestDatabase uses: prolog (kind 6) and
 * epilog (7) as Base64 text and the expected (4) and actual (5) call traces as "id:count,..." under
 * (test object id, test item id; 0 for the test object); declarations, definitions and stub
 * function bodies as stub code under (-1 declarations, -2 definitions or the function id, test
 * object id or 0 for the module). A save also sets the test data states by which the desktop reads
 * them (PROLOG, EPILOG, CALLTRACE, STUBFUNCTIONS, DECLARATIONS, DEFINITIONS) and the repeat counts
 * in the project database. DBD's port is the Java preference Obbebex/<wsIdentifier, default
 * tessy>/DB, key Port.
 */

#include <ftw.h>
#include <ctype.h>
#include <stdarg.h>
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

/* Sends a read request and answers its data (a "<n>" line, n bytes, the ack), after the data's
 * first line where info is set; NULL if there is none. */
static char *dbdText(int fd, const char *req, int info) {
    char line[MAXP];
    if (fd < 0 || sendAll(fd, req, strlen(req)) != 0 || readLine(fd, line, sizeof line) != 0) return NULL;
    int n = atoi(line) > 0 ? atoi(line) : 0;
    char *data = calloc(n + 1, 1), *text = data, *result;
    for (int got = 0, r; got < n && (r = read(fd, data + got, n - got)) > 0; got += r) ;
    readLine(fd, line, sizeof line); /* ack */
    if (info) text = strchr(data, '\n') ? strchr(data, '\n') + 1 : "";
    result = *text ? strdup(text) : NULL;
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

static void dbdWrite(int fd, int kind, jlong to, jlong item, const char *data) {
    char req[512], line[MAXP];
    if (!dbdExists(fd, to, item)) {
        snprintf(req, sizeof req, "INSERT\n%lld\n%lld\n", (long long) to, (long long) item);
        sendAll(fd, req, strlen(req)); readLine(fd, line, sizeof line);
    }
    size_t n = strlen(data);
    char info[64]; snprintf(info, sizeof info, "%zu %zu\n", n, n);
    snprintf(req, sizeof req, "UPDATE\n%d\n%lld\n%lld\n%zu\n%s", kind, (long long) to, (long long) item, strlen(info) + n, info);
    sendAll(fd, req, strlen(req)); sendAll(fd, data, n);
    readLine(fd, line, sizeof line); /* ack */
}

/* The stub code of function (-1 declarations, -2 definitions) of the test object to (0: the module); NULL if none. */
static jstring stubCode(JNIEnv *env, int fd, jlong function, jlong to) {
    char req[256];
    snprintf(req, sizeof req, "READ_STUBCODE\n%lld\n%lld\n0\n", (long long) function, (long long) to);
    char *code = dbdText(fd, req, 0);
    jstring result = code ? (*env)->NewStringUTF(env, code) : NULL;
    free(code);
    return result;
}

/* Code without carriage returns and surrounding white space, as the program stores it. */
static char *clean(JNIEnv *env, jstring code) {
    char *s = jcopy(env, code), *o = s, *start;
    for (char *p = s; *p; p++) if (*p != '\r') *o++ = *p;
    *o = 0;
    while (o > s && isspace((unsigned char) o[-1])) *--o = 0;
    for (start = s; isspace((unsigned char) *start); start++) ;
    memmove(s, start, strlen(start) + 1);
    return s;
}

/* Stores the stub code (deletes it where it is empty); answers whether some is stored. */
static int saveStubCode(JNIEnv *env, int fd, jlong function, jlong to, jstring code) {
    char req[256], line[MAXP], *text = clean(env, code);
    int stored = *text != 0;
    snprintf(req, sizeof req, "EXISTS_STUBCODE\n%lld\n%lld\n0\n", (long long) function, (long long) to);
    sendAll(fd, req, strlen(req)); readLine(fd, line, sizeof line);
    int exists = atoi(line) != 0;
    readLine(fd, line, sizeof line); /* ack */
    if (stored || exists) {
        if (stored) snprintf(req, sizeof req, "%s_STUBCODE\n%lld\n%lld\n0\n%zu\n", exists ? "UPDATE" : "INSERT", (long long) function, (long long) to, strlen(text));
        else snprintf(req, sizeof req, "DELETE_STUBCODE\n%lld\n%lld\n0\n", (long long) function, (long long) to);
        sendAll(fd, req, strlen(req)); sendAll(fd, text, stored ? strlen(text) : 0);
        readLine(fd, line, sizeof line); /* ack */
    }
    free(text);
    return stored;
}

/* ---- the project database, through JDBC ---- */

/* Runs text with the arguments that types names ('l' a jlong, 's' a C string): a SELECT answers
 * its ResultSet, another statement NULL; NULL too while a Java exception is pending. */
static jobject sql(JNIEnv *env, jobject conn, const char *text, const char *types, ...) {
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass pc = (*env)->FindClass(env, "java/sql/PreparedStatement");
    jobject ps = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/sql/Connection"), "prepareStatement",
            "(Ljava/lang/String;)Ljava/sql/PreparedStatement;"), (*env)->NewStringUTF(env, text));
    va_list ap;
    va_start(ap, types);
    for (int i = 0; types[i] && !(*env)->ExceptionCheck(env); i++) {
        if (types[i] == 'l') (*env)->CallVoidMethod(env, ps, (*env)->GetMethodID(env, pc, "setLong", "(IJ)V"), i + 1, va_arg(ap, jlong));
        else (*env)->CallVoidMethod(env, ps, (*env)->GetMethodID(env, pc, "setString", "(ILjava/lang/String;)V"), i + 1, (*env)->NewStringUTF(env, va_arg(ap, const char *)));
    }
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (strncmp(text, "SELECT", 6) == 0) return (*env)->CallObjectMethod(env, ps, (*env)->GetMethodID(env, pc, "executeQuery", "()Ljava/sql/ResultSet;"));
    (*env)->CallIntMethod(env, ps, (*env)->GetMethodID(env, pc, "executeUpdate", "()I"));
    return NULL;
}

static int next(JNIEnv *env, jobject rs) {
    return rs && !(*env)->ExceptionCheck(env)
        && (*env)->CallBooleanMethod(env, rs, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/sql/ResultSet"), "next", "()Z"));
}

static jlong col(JNIEnv *env, jobject rs, int i) {
    return (*env)->CallLongMethod(env, rs, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/sql/ResultSet"), "getLong", "(I)J"), i);
}

static jobject connectTo(JNIEnv *env, const char *url) {
    jclass dm = (*env)->FindClass(env, "java/sql/DriverManager");
    return (*env)->CallStaticObjectMethod(env, dm, (*env)->GetStaticMethodID(env, dm, "getConnection", "(Ljava/lang/String;)Ljava/sql/Connection;"),
            (*env)->NewStringUTF(env, url));
}

#define STATE(ordinal) (1LL << ((ordinal) + 8)) /* TestDataState.toLong */
#define CALLTRACE STATE(14)
#define PROLOG STATE(21)
#define EPILOG STATE(22)
#define STUBFUNCTIONS STATE(23)
#define DECLARATIONS STATE(24)
#define DEFINITIONS STATE(25)

/* Sets the states on and clears the other states of mask of an object (its BASE row). */
static void setState(JNIEnv *env, jobject conn, jlong base, jlong mask, jlong on) {
    jobject rs = sql(env, conn, "SELECT STATE_1 FROM BASE WHERE BASE_ID = ?", "l", base);
    jlong state = next(env, rs) ? col(env, rs, 1) : 0;
    sql(env, conn, "UPDATE BASE SET STATE_1 = ? WHERE BASE_ID = ?", "ll", (jlong) ((state & ~mask) | on), base);
}

/* The test cases in the test object's item container, or the test steps of a test case, in their
 * order: id, foreign id, name, test case number, repeat count, type mask. */
static jobject items(JNIEnv *env, jobject conn, jlong parent) {
    return sql(env, conn, "SELECT i.TESTITEM_BASE_ID, b.FOREIGN_ID, b.NAME, i.TESTCASE_NUMBER, i.REPEAT_COUNT, i.TESTITEM_TYPE"
            " FROM TESTITEM i JOIN BASE b ON b.BASE_ID = i.BASE_ID WHERE i.PARENT_TESTITEM_ID = ? ORDER BY b.INDEX", "l", parent);
}

/* The test database id of the item in the row, as TestDatabase.getTestItemId gives it: the foreign
 * id where there is one, but a classification tree test case whose first step has it keeps its own. */
static jlong itemId(JNIEnv *env, jobject conn, jobject rs) {
    jlong id = col(env, rs, 1), foreign = col(env, rs, 2);
    if (foreign && (col(env, rs, 6) & 2) && col(env, rs, 4) > 0) { /* TestItemType.CTE, a test case */
        jobject steps = items(env, conn, id);
        if (next(env, steps) && col(env, steps, 2) == foreign) return id;
    }
    return foreign ? foreign : id;
}

/* ---- the store of a document ---- */

#define MAXCALLS 256

typedef struct {
    char db[MAXP], folder[MAXP], *name, *midb;   /* project database, module folder, test object, module interface */
    jobject conn;
    int fd, ncalls;
    jlong to, toBase, moduleBase, container;
    struct { jlong id; int extern_, use; char name[256]; } calls[MAXCALLS]; /* the functions the test object calls */
} Store;

static char wantedFolder[32], foundFolder[MAXP];

static int findFolder(const char *path, const struct stat *st, int type, struct FTW *ftw) {
    if (type != FTW_D || strcmp(path + ftw->base, wantedFolder) != 0) return 0;
    snprintf(foundFolder, MAXP, "%s", path);
    return 1;
}

/* The <func element of the module interface whose attribute name has value; NULL if none. */
static const char *func(const char *xml, const char *name, const char *value) {
    char v[MAXP];
    for (const char *p = xml; p && (p = strstr(p, "<func ")) != NULL; p++) {
        attr(p, name, v, sizeof v);
        if (strcmp(v, value) == 0) return p;
    }
    return NULL;
}

static jstring docField(JNIEnv *env, jobject doc, const char *name) {
    return (jstring) (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, doc), name, "Ljava/lang/String;"));
}

/* Opens the store of the document's test object: its rows in the project database, the module's
 * folder, interface and test database. 0, with a Java exception pending, if there is none. */
static int storeOpen(JNIEnv *env, jobject doc, Store *s) {
    char *pdb = jcopy(env, docField(env, doc, "fPDBFile")), *module = jcopy(env, docField(env, doc, "fModuleName")), path[2 * MAXP], value[MAXP];
    struct stat st;
    s->name = jcopy(env, docField(env, doc, "fTestObjectName"));
    s->fd = -1;
    if (stat(pdb, &st) == 0 && !S_ISDIR(st.st_mode)) { char *slash = strrchr(pdb, '/'); if (slash) *slash = 0; else strcpy(pdb, "."); }
    snprintf(s->db, MAXP, "jdbc:derby:%s/persist/tessy/tessydb", pdb);
    snprintf(path, sizeof path, "%s/persist/tessy/derby.log", pdb); /* where the desktop's Derby writes it */
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "derby.stream.error.file"), (*env)->NewStringUTF(env, path));
    s->conn = connectTo(env, s->db);
    jobject rs = sql(env, s->conn, "SELECT t.TESTOBJECT_ID, t.BASE_ID, t.TESTOBJECT_TESTITEM_ID, m.DOCUMENT_PART_ID, m.BASE_ID FROM TESTOBJECT t"
            " JOIN BASE b ON b.BASE_ID = t.BASE_ID JOIN DOCUMENT_PART m ON m.DOCUMENT_PART_ID = t.MODULE_ID JOIN BASE mb ON mb.BASE_ID = m.BASE_ID"
            " WHERE b.NAME = ? AND mb.NAME = ?", "ss", s->name, module);
    int found = next(env, rs);
    if ((*env)->ExceptionCheck(env) || !found) {
        snprintf(path, sizeof path, found || (*env)->ExceptionCheck(env) ? "the project database %s/persist/tessy/tessydb cannot be opened (is the desktop running?)"
                : "no test object %2$s in module %3$s in %1$s/persist/tessy/tessydb", pdb, s->name, module);
        (*env)->ExceptionClear(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), path);
        free(pdb); free(module);
        return 0;
    }
    s->to = col(env, rs, 1); s->toBase = col(env, rs, 2); s->container = col(env, rs, 3); s->moduleBase = col(env, rs, 5);
    snprintf(wantedFolder, sizeof wantedFolder, "%08llx", (long long) col(env, rs, 4));
    snprintf(path, sizeof path, "%s/persist/tessy/project", pdb);
    foundFolder[0] = 0;
    nftw(path, findFolder, 16, FTW_PHYS);
    snprintf(s->folder, MAXP, "%s", foundFolder);
    s->fd = dbdOpen(env, s->folder);
    snprintf(path, sizeof path, "%s/.database/.idb/module.midb.xml", s->folder);
    s->midb = readFile(path);
    const char *tag = func(s->midb, "nam", s->name);
    if (tag) attr(tag, "id", value, sizeof value);
    snprintf(path, sizeof path, "%s/.database/.idb/%08llX.fidb.xml", s->folder, tag ? atoll(value) : -1LL);
    char *fidb = readFile(path);
    for (const char *p = fidb; p && (p = strstr(p, "<call ")) != NULL && s->ncalls < MAXCALLS; p++) {
        attr(p, "id", value, sizeof value);
        const char *callee = func(s->midb, "id", value);
        s->calls[s->ncalls].id = atoll(value);
        attr(p, "use", value, sizeof value);
        s->calls[s->ncalls].use = atoi(value);
        if (callee) attr(callee, "scp", value, sizeof value);
        s->calls[s->ncalls].extern_ = callee && atoi(value) == 8; /* IFScope.EXTERN */
        if (callee) attr(callee, "nam", s->calls[s->ncalls++].name, 256);
    }
    free(fidb); free(pdb); free(module);
    return 1;
}

/* Closes the store; a pending Java exception stays pending. */
static void storeClose(JNIEnv *env, Store *s) {
    char url[MAXP + 16];
    jthrowable pending = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    if (s->fd >= 0) dbdClose(s->fd);
    snprintf(url, sizeof url, "%s;shutdown=true", s->db); /* closes its connections and frees the database for the desktop */
    if (s->conn) connectTo(env, url);
    (*env)->ExceptionClear(env);
    if (pending) (*env)->Throw(env, pending);
    free(s->name); free(s->midb); free(s);
}

/* ---- the model objects ---- */

#define PROLOG_KEY 1      /* PrologEpilogObject.getKey(SOURCE, PROLOG, USER) */
#define EPILOG_KEY 0x100  /* PrologEpilogObject.getKey(SOURCE, EPILOG, USER) */

static void loadCode(JNIEnv *env, int fd, jobject item, jlong to, jlong id) {
    jmethodID set = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/obbebex/uce/model/PrologEpilogObject"), "setCode", "(ILjava/lang/String;)V");
    for (int kind = 6; kind <= 7; kind++) {
        char req[256], *data, *text;
        snprintf(req, sizeof req, "READ\n%d\n%lld\n%lld\n", kind, (long long) to, (long long) id);
        if ((data = dbdText(fd, req, 1)) == NULL) continue;
        text = unbase64(data);
        (*env)->CallVoidMethod(env, item, set, kind == 6 ? PROLOG_KEY : EPILOG_KEY, (*env)->NewStringUTF(env, text));
        free(text); free(data);
    }
}

/* Hands the expected (kind 4) or actual (5) call trace "id:count,..." of a test step to the step. */
static void loadTrace(JNIEnv *env, int fd, jobject step, int kind, jlong to, jlong id) {
    char req[256], *trace;
    jclass sc = (*env)->GetObjectClass(env, step);
    snprintf(req, sizeof req, "READ\n%d\n%lld\n%lld\n", kind, (long long) to, (long long) id);
    trace = dbdText(fd, req, 1);
    for (const char *p = trace; p && *p; p = strchr(p, ',') ? strchr(p, ',') + 1 : "") {
        int function = atoi(p), count = strchr(p, ':') ? atoi(strchr(p, ':') + 1) : 1;
        if (kind == 5) (*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, sc, "addActualTraceFunctionReference", "(II)V"), function, count);
        else if (function == 0) (*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, sc, "setExpectNoFunctionCall", "(Z)V"), JNI_TRUE);
        else (*env)->CallVoidMethod(env, step, (*env)->GetMethodID(env, sc, "addTraceFunctionReference", "(II)V"), function, count);
    }
    free(trace);
}

/* The C type of an interface element (ret, parm) at tag: a scalar type code of 022's IFType, or a
 * pointer (0x21) or array (0x14) of the scalar in its <type> element. */
static void ctype(const char *tag, char *out, size_t cap) {
    static const struct { int code; const char *name; } types[] = { { 0x04, "char" }, { 0x05, "unsigned char" }, { 0x06, "unsigned short" },
        { 0x07, "unsigned int" }, { 0x08, "signed char" }, { 0x09, "short" }, { 0x0A, "int" }, { 0x0B, "float" }, { 0x0C, "double" },
        { 0x15, "long long" }, { 0x16, "unsigned long long" }, { 0x18, "_Bool" } };
    char value[32];
    const char *name = "void", *star = "";
    attr(tag, "tc", value, sizeof value);
    if ((atoi(value) == 0x21 || atoi(value) == 0x14) && strstr(tag, "<type")) { attr(strstr(tag, "<type"), "tc", value, sizeof value); star = " *"; }
    for (size_t i = 0; i < sizeof types / sizeof types[0]; i++) if (types[i].code == atoi(value)) name = types[i].name;
    snprintf(out, cap, "%s%s", name, star);
}

/* The head of a called function, from its interface: "int f(int a, char *b)". */
static void head(const char *folder, jlong id, const char *function, char *out, size_t cap) {
    char path[2 * MAXP], type[64], name[256], *xml;
    snprintf(path, sizeof path, "%s/.database/.idb/%08llX.fidb.xml", folder, (long long) id);
    xml = readFile(path);
    ctype(xml && strstr(xml, "<ret") ? strstr(xml, "<ret") : "", type, sizeof type);
    size_t n = snprintf(out, cap, "%s %s(", type, function);
    const char *p = xml;
    for (int first = 1; p && (p = strstr(p, "<parm ")) != NULL && n < cap; p++, first = 0) {
        ctype(p, type, sizeof type); attr(p, "nam", name, sizeof name);
        n += snprintf(out + n, cap - n, "%s%s %s", first ? "" : ", ", type, name);
    }
    if (n < cap) snprintf(out + n, cap - n, "%s)", xml && strstr(xml, "<parm ") ? "" : "void");
    free(xml);
}

/* The names of the module's interface, the functions the test object calls (traceable where they
 * are stubs or defined in the module), the stubs with their code, the declarations and definitions. */
static void loadInterface(JNIEnv *env, Store *s, jobject mod, jstring testobject) {
    jclass dc = (*env)->FindClass(env, "com/obbebex/uce/model/UsercodeDocument"), sc = (*env)->FindClass(env, "com/obbebex/uce/model/Stubfunction");
    jclass mc = (*env)->GetObjectClass(env, mod);
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    jmethodID add = (*env)->GetMethodID(env, mc, "addStubfunction", "(Lcom/obbebex/uce/model/Stubfunction;Ljava/lang/String;)V");
    char name[256], value[64], text[MAXP];
    for (const char *p = s->midb; p && (p = strchr(p, '<')) != NULL; p++) {
        attr(p, "nam", name, sizeof name); attr(p, "id", value, sizeof value);
        if ((strncmp(p, "<func ", 6) == 0 || strncmp(p, "<var ", 5) == 0) && *name)
            (*env)->CallStaticVoidMethod(env, dc, (*env)->GetStaticMethodID(env, dc, "addName", "(Ljava/lang/String;I)V"), (*env)->NewStringUTF(env, name), atoi(value));
    }
    for (int i = 0; i < s->ncalls; i++) {
        jstring function = (*env)->NewStringUTF(env, s->calls[i].name), body;
        if (!s->calls[i].extern_ || (s->calls[i].use & 0x9)) /* IFStubUsage: a normal (0x1) or advanced (0x8) stub */
            (*env)->CallStaticVoidMethod(env, dc, (*env)->GetStaticMethodID(env, dc, "addTraceableFunction", "(Ljava/lang/String;III)V"),
                    function, (jint) s->calls[i].id, (jint) s->calls[i].id, 0);
        if (!s->calls[i].extern_ || !(s->calls[i].use & 0x1)) continue;
        head(s->folder, s->calls[i].id, s->calls[i].name, text, sizeof text);
        body = stubCode(env, s->fd, s->calls[i].id, 0);
        (*env)->CallVoidMethod(env, mod, add, (*env)->NewObject(env, sc, ctor, function, (*env)->NewStringUTF(env, text), body ? body : (*env)->NewStringUTF(env, ""), JNI_FALSE), NULL);
        if ((body = stubCode(env, s->fd, s->calls[i].id, s->to)) != NULL)
            (*env)->CallVoidMethod(env, mod, add, (*env)->NewObject(env, sc, ctor, function, (*env)->NewStringUTF(env, text), body, JNI_TRUE), testobject);
    }
    for (int kind = 0; kind < 2; kind++) {
        jmethodID set = (*env)->GetMethodID(env, mc, kind ? "addDefinitions" : "addDeclarations", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, mod, set, NULL, stubCode(env, s->fd, -1 - kind, 0), NULL);
        (*env)->CallVoidMethod(env, mod, set, NULL, stubCode(env, s->fd, -1 - kind, s->to), testobject);
    }
}

/* An item's own name, or "" where it only repeats the number the editor shows anyway. */
static jstring itemName(JNIEnv *env, jobject rs, const char *number) {
    jstring name = (jstring) (*env)->CallObjectMethod(env, rs, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/sql/ResultSet"), "getString", "(I)Ljava/lang/String;"), 3);
    char *c = jcopy(env, name);
    int same = strcmp(c, number) == 0;
    free(c);
    return same ? (*env)->NewStringUTF(env, "") : name;
}

JNIEXPORT void JNICALL Java_com_obbebex_uce_model_UsercodeDocument_UsercodeDocumentImpl(JNIEnv *env, jobject doc, jstring project, jstring module, jstring testobject, jstring pdb) {
    Store *s = calloc(1, sizeof *s);
    if (storeOpen(env, doc, s)) {
        char number[64];
        jclass mc = (*env)->FindClass(env, "com/obbebex/uce/model/Module"), toc = (*env)->FindClass(env, "com/obbebex/uce/model/TestObject");
        jclass tcc = (*env)->FindClass(env, "com/obbebex/uce/model/TestCase"), tsc = (*env)->FindClass(env, "com/obbebex/uce/model/TestStep");
        jobject mod = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, doc), "fModule", "Lcom/obbebex/uce/model/Module;"));
        jobject tob = (*env)->NewObject(env, toc, (*env)->GetMethodID(env, toc, "<init>", "(Lcom/obbebex/uce/model/Module;Ljava/lang/String;J)V"), mod, testobject, s->to);
        (*env)->CallVoidMethod(env, mod, (*env)->GetMethodID(env, mc, "addTestObject", "(Lcom/obbebex/uce/model/TestObject;)V"), tob);
        loadInterface(env, s, mod, testobject);
        loadCode(env, s->fd, tob, s->to, 0);
        jobject cases = items(env, s->conn, s->container);
        while (next(env, cases)) {
            snprintf(number, sizeof number, "%lld", (long long) col(env, cases, 4));
            jobject tc = (*env)->NewObject(env, tcc, (*env)->GetMethodID(env, tcc, "<init>", "(Lcom/obbebex/uce/model/TestObject;Ljava/lang/String;JI)V"),
                    tob, itemName(env, cases, number), itemId(env, s->conn, cases), (jint) col(env, cases, 4));
            (*env)->CallVoidMethod(env, tob, (*env)->GetMethodID(env, toc, "addTestCase", "(Lcom/obbebex/uce/model/TestCase;)V"), tc);
            loadCode(env, s->fd, tc, s->to, itemId(env, s->conn, cases));
            jobject steps = items(env, s->conn, col(env, cases, 1));
            for (int n = 1; next(env, steps); n++) {
                jlong id = itemId(env, s->conn, steps), repeat = col(env, steps, 5);
                snprintf(number, sizeof number, "%lld.%d", (long long) col(env, cases, 4), n);
                jobject ts = (*env)->NewObject(env, tsc, (*env)->GetMethodID(env, tsc, "<init>", "(Lcom/obbebex/uce/model/TestCase;Ljava/lang/String;JIJ)V"),
                        tc, itemName(env, steps, number), id, n, repeat > 0 ? repeat : (jlong) 1);
                (*env)->CallVoidMethod(env, tc, (*env)->GetMethodID(env, tcc, "addTestStep", "(Lcom/obbebex/uce/model/TestStep;)V"), ts);
                loadCode(env, s->fd, ts, s->to, id);
                loadTrace(env, s->fd, ts, 4, s->to, id);
                loadTrace(env, s->fd, ts, 5, s->to, id);
            }
        }
    }
    storeClose(env, s);
}

static char *codeOf(JNIEnv *env, jobject item, int key) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/obbebex/uce/model/PrologEpilogObject"), "getCode", "(I)Ljava/lang/String;");
    return clean(env, (jstring) (*env)->CallObjectMethod(env, item, get, key));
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

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig));
}

/* Writes the prolog and epilog of an item and the expected call trace of a test step ("0:0": no
 * call expected); an item without any and without a row gets none. Answers the states to set. */
static jlong saveItem(JNIEnv *env, int fd, jobject item, jlong to, jlong id, int step) {
    char *prolog = codeOf(env, item, PROLOG_KEY), *epilog = codeOf(env, item, EPILOG_KEY), trace[MAXP] = "";
    jclass sc = (*env)->GetObjectClass(env, item);
    if (step && (*env)->CallBooleanMethod(env, item, (*env)->GetMethodID(env, sc, "getIsCallTraceMonitored", "()Z"))) {
        jobject list = call(env, item, "getCallTraceList", "()Ljava/util/List;");
        size_t n = 0;
        for (int i = 0; i < listSize(env, list) && n < sizeof trace; i++) {
            jobject ref = listGet(env, list, i);
            jclass rc = (*env)->GetObjectClass(env, ref);
            n += snprintf(trace + n, sizeof trace - n, "%s%d:%d", i ? "," : "", (*env)->CallIntMethod(env, ref, (*env)->GetMethodID(env, rc, "getId", "()I")),
                    (*env)->CallIntMethod(env, ref, (*env)->GetMethodID(env, rc, "getExecutionCount", "()I")));
        }
        if (n == 0) strcpy(trace, "0:0");
    }
    jlong state = (*prolog ? PROLOG : 0) | (*epilog ? EPILOG : 0) | (*trace ? CALLTRACE : 0);
    if (state || dbdExists(fd, to, id)) {
        char *p = base64(prolog), *e = base64(epilog);
        dbdWrite(fd, 6, to, id, p);
        dbdWrite(fd, 7, to, id, e);
        if (step) dbdWrite(fd, 4, to, id, trace);
        free(p); free(e);
    }
    free(prolog); free(epilog);
    return state;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_uce_model_UsercodeDocument_saveImpl(JNIEnv *env, jobject doc, jobject parent) {
    Store *s = calloc(1, sizeof *s);
    char line[MAXP];
    int ok = 0;
    if (storeOpen(env, doc, s) && s->fd >= 0) {
        jobject mod = (*env)->GetObjectField(env, doc, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, doc), "fModule", "Lcom/obbebex/uce/model/Module;"));
        jclass mc = (*env)->GetObjectClass(env, mod);
        jstring name = (*env)->NewStringUTF(env, s->name);
        jobject tob = call(env, mod, "getFirstTestObject", "()Lcom/obbebex/uce/model/TestObject;");
        jlong moduleState = 0, toState = saveItem(env, s->fd, tob, s->to, 0, 0);
        for (int kind = 0; kind < 2; kind++) {
            jmethodID get = (*env)->GetMethodID(env, mc, kind ? "getDefinitions" : "getDeclarations", "(Ljava/lang/String;)Ljava/lang/String;");
            jlong state = kind ? DEFINITIONS : DECLARATIONS;
            if (saveStubCode(env, s->fd, -1 - kind, 0, (jstring) (*env)->CallObjectMethod(env, mod, get, NULL))) moduleState |= state;
            if (saveStubCode(env, s->fd, -1 - kind, s->to, (jstring) (*env)->CallObjectMethod(env, mod, get, name))) toState |= state;
        }
        jmethodID stub = (*env)->GetMethodID(env, mc, "getStubfunction", "(Ljava/lang/String;Ljava/lang/String;)Lcom/obbebex/uce/model/Stubfunction;");
        for (int i = 0; i < s->ncalls; i++) {
            if (!s->calls[i].extern_ || !(s->calls[i].use & 0x1)) continue;
            jstring function = (*env)->NewStringUTF(env, s->calls[i].name);
            jobject global = (*env)->CallObjectMethod(env, mod, stub, function, NULL), specific = (*env)->CallObjectMethod(env, mod, stub, function, name);
            if (saveStubCode(env, s->fd, s->calls[i].id, 0, global ? call(env, global, "getBody", "()Ljava/lang/String;") : NULL)) moduleState |= STUBFUNCTIONS;
            if (saveStubCode(env, s->fd, s->calls[i].id, s->to, specific ? call(env, specific, "getBody", "()Ljava/lang/String;") : NULL)) toState |= STUBFUNCTIONS;
        }
        setState(env, s->conn, s->moduleBase, DECLARATIONS | DEFINITIONS | (moduleState & STUBFUNCTIONS), moduleState);
        setState(env, s->conn, s->toBase, PROLOG | EPILOG | STUBFUNCTIONS | DECLARATIONS | DEFINITIONS, toState);
        jobject cases = items(env, s->conn, s->container), caseList = call(env, tob, "getTestCases", "()Ljava/util/List;");
        for (int i = 0; next(env, cases) && i < listSize(env, caseList); i++) {
            jobject tc = listGet(env, caseList, i);
            setState(env, s->conn, col(env, cases, 1), PROLOG | EPILOG, saveItem(env, s->fd, tc, s->to, idOf(env, tc), 0));
            jobject steps = items(env, s->conn, col(env, cases, 1)), stepList = call(env, tc, "getTestSteps", "()Ljava/util/List;");
            for (int j = 0; next(env, steps) && j < listSize(env, stepList); j++) {
                jobject ts = listGet(env, stepList, j);
                jlong repeat = (*env)->CallLongMethod(env, ts, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ts), "getRepeatCount", "()J"));
                setState(env, s->conn, col(env, steps, 1), PROLOG | EPILOG | CALLTRACE, saveItem(env, s->fd, ts, s->to, idOf(env, ts), 1));
                sql(env, s->conn, "UPDATE TESTITEM SET REPEAT_COUNT = ? WHERE TESTITEM_BASE_ID = ?", "ll", repeat, col(env, steps, 1));
            }
        }
        ok = !(*env)->ExceptionCheck(env) && sendAll(s->fd, "COMMIT\n", 7) == 0 && readLine(s->fd, line, sizeof line) == 0;
    }
    storeClose(env, s);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); } /* save() waits for the answer */
    return ok ? JNI_TRUE : JNI_FALSE;
}
