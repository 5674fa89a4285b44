/*
 * Stand-in for the Windows JNI library jtessy-mingw that 028_com loads (System.loadLibrary):
 * the native methods of TDBInterfaceObjectImpl (min/max of a type, evaluation of an actual value
 * against its expected value), TDBFactoryImpl (float precision) and TDBConverterImpl (user
 * conversion DLLs). Conversion DLLs are Windows libraries and are never loaded here:
 * setConversionLibraryImpl answers false, so values stay unconverted.
 * Built by stubs/native-tessy/pom.xml into target/native/libjtessy-mingw.so.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* interface type codes (IFType) */
#define CARD8 0x05
#define CARD16 0x06
#define CARD24 0x24
#define CARD32 0x07
#define CARD40 0x26
#define CARD64 0x16
#define ZEICHEN 0x04
#define WZEICHEN 0x17
#define GANZE8 0x08
#define GANZE16 0x09
#define GANZE24 0x25
#define GANZE32 0x0A
#define GANZE40 0x27
#define GANZE64 0x15
#define REELLE32 0x0B
#define REELLE64 0x0C
#define REELLE96 0x0D
#define BOOLEAN 0x18
#define SINGLE_BIT 0x19
#define BIT_WORD 0x1A
#define AFZ 0x0F

/* evaluation modes (TDBEvaluationMode ordinals) */
enum { EQUAL = 1, NOT_EQUAL, GREATER_EQUAL, LESS_EQUAL, GREATER, LESS, RANGE, IGNORE, DIFF };

/* bit width and signedness of an integer type; 0 for other types */
static int width(int type_code, int size, int *is_signed)
{
    int bits = 0;
    *is_signed = 0;
    switch (type_code) {
        case ZEICHEN: case GANZE8: bits = 8; *is_signed = 1; break;
        case GANZE16: bits = 16; *is_signed = 1; break;
        case GANZE24: bits = 24; *is_signed = 1; break;
        case GANZE32: case AFZ: bits = 32; *is_signed = 1; break;
        case GANZE40: bits = 40; *is_signed = 1; break;
        case GANZE64: bits = 64; *is_signed = 1; break;
        case CARD8: bits = 8; break;
        case CARD16: case WZEICHEN: case BIT_WORD: bits = 16; break;
        case CARD24: bits = 24; break;
        case CARD32: bits = 32; break;
        case CARD40: bits = 40; break;
        case CARD64: bits = 64; break;
        case BOOLEAN: case SINGLE_BIT: bits = 1; break;
    }
    /* a bit field is narrower than its type */
    if (bits > 1 && size > 0 && size < bits) {
        bits = size;
    }
    return bits;
}

static int is_real(int type_code)
{
    return type_code == REELLE32 || type_code == REELLE64 || type_code == REELLE96;
}

/* the limit named by *min*, *max*, *min+1* or *max-1*, as decimal text */
static int min_max(int type_code, int size, const char *which, char *out, size_t n)
{
    int is_signed;
    int bits = width(type_code, size, &is_signed);
    int max = strstr(which, "max") != NULL;
    int delta = strstr(which, "+1") != NULL ? 1 : strstr(which, "-1") != NULL ? -1 : 0;
    if (is_real(type_code)) {
        long double limit = type_code == REELLE32 ? FLT_MAX : DBL_MAX;
        snprintf(out, n, "%.9Lg", max ? limit : -limit);
        return 1;
    }
    if (bits == 0) {
        return 0;
    }
    if (is_signed) {
        __int128 limit = ((__int128) 1 << (bits - 1));
        __int128 value = (max ? limit - 1 : -limit) + delta;
        long long v = (long long) value;
        snprintf(out, n, "%lld", v);
    }
    else {
        unsigned __int128 value = max ? (((unsigned __int128) 1 << bits) - 1) : 0;
        value += delta;
        snprintf(out, n, "%llu", (unsigned long long) value);
    }
    return 1;
}

/* a number as written in test data: decimal, 0x hex, 0b binary, float, true/false, "id#value" */
static int number(const char *text, int type_code, int size, long double *out)
{
    char buffer[256];
    const char *p = text;
    const char *hash = strchr(text, '#');
    char *end;
    int negative = 0;
    if (hash != NULL) {
        p = hash + 1;
    }
    while (*p == ' ' || *p == '\t') {
        p++;
    }
    if (*p == '*') {
        if (!min_max(type_code, size, p, buffer, sizeof buffer)) {
            return 0;
        }
        p = buffer;
    }
    if (strcmp(p, "true") == 0) {
        *out = 1;
        return 1;
    }
    if (strcmp(p, "false") == 0) {
        *out = 0;
        return 1;
    }
    if (*p == '-' || *p == '+') {
        negative = *p == '-';
        p++;
    }
    if (p[0] == '0' && (p[1] == 'b' || p[1] == 'B')) {
        unsigned long long v = strtoull(p + 2, &end, 2);
        *out = negative ? -(long double) v : (long double) v;
    }
    else if (p[0] == '0' && (p[1] == 'x' || p[1] == 'X')) {
        unsigned long long v = strtoull(p + 2, &end, 16);
        *out = negative ? -(long double) v : (long double) v;
    }
    else {
        long double v = strtold(p, &end);
        *out = negative ? -v : v;
    }
    if (end == p) {
        return 0;
    }
    while (*end == ' ' || *end == '\t') {
        end++;
    }
    return *end == '\0';
}

/* equality within epsilon for reals, exact otherwise */
static int equal(long double a, long double b, int type_code, double epsilon)
{
    if (is_real(type_code)) {
        return fabsl(a - b) <= (long double) epsilon;
    }
    return a == b;
}

static int evaluate(const char *actual, const char *expected_1, const char *expected_2, int type_code, int mode,
        double epsilon, int size)
{
    long double a, e, low, high;
    char buffer[256];
    if (mode == IGNORE || strcmp(expected_1, "*none*") == 0) {
        return 1;
    }
    if (!number(actual, type_code, size, &a)) {
        /* text that is no number (a pointer target name, a string) must match as written */
        return mode == NOT_EQUAL ? strcmp(actual, expected_1) != 0 : strcmp(actual, expected_1) == 0;
    }
    if (mode == RANGE) {
        /* "low:high", optionally in brackets */
        const char *colon;
        snprintf(buffer, sizeof buffer, "%s", expected_1 + (expected_1[0] == '[' ? 1 : 0));
        if (buffer[0] != '\0' && buffer[strlen(buffer) - 1] == ']') {
            buffer[strlen(buffer) - 1] = '\0';
        }
        colon = strchr(buffer, ':');
        if (colon == NULL && expected_2 != NULL) {
            return number(buffer, type_code, size, &low) && number(expected_2, type_code, size, &high) && low <= a && a <= high;
        }
        if (colon == NULL) {
            return 0;
        }
        buffer[colon - buffer] = '\0';
        return number(buffer, type_code, size, &low) && number(colon + 1, type_code, size, &high) && low <= a && a <= high;
    }
    if (mode == DIFF) {
        /* "value ± deviation" with deviation "d", "+d", "-d" or "d%" */
        const char *sign = strstr(expected_1, "\xc2\xb1");
        const char *deviation = sign != NULL ? sign + 2 : expected_2;
        long double d;
        int percent, up = 1, down = 1;
        if (deviation == NULL) {
            return 0;
        }
        snprintf(buffer, sizeof buffer, "%.*s", sign != NULL ? (int) (sign - expected_1) : (int) strlen(expected_1), expected_1);
        if (!number(buffer, type_code, size, &e)) {
            return 0;
        }
        while (*deviation == ' ') {
            deviation++;
        }
        if (*deviation == '+') {
            down = 0;
            deviation++;
        }
        else if (*deviation == '-') {
            up = 0;
            deviation++;
        }
        snprintf(buffer, sizeof buffer, "%s", deviation);
        percent = strchr(buffer, '%') != NULL;
        if (percent) {
            *strchr(buffer, '%') = '\0';
        }
        if (!number(buffer, type_code, size, &d)) {
            return 0;
        }
        if (percent) {
            d = fabsl(e) * d / 100;
        }
        low = down ? e - d : e;
        high = up ? e + d : e;
        return low - (long double) epsilon <= a && a <= high + (long double) epsilon;
    }
    if (!number(expected_1, type_code, size, &e)) {
        return mode == NOT_EQUAL;
    }
    switch (mode) {
        case EQUAL: return equal(a, e, type_code, epsilon);
        case NOT_EQUAL: return !equal(a, e, type_code, epsilon);
        case GREATER_EQUAL: return a >= e || equal(a, e, type_code, epsilon);
        case LESS_EQUAL: return a <= e || equal(a, e, type_code, epsilon);
        case GREATER: return a > e && !equal(a, e, type_code, epsilon);
        case LESS: return a < e && !equal(a, e, type_code, epsilon);
    }
    return 0;
}

/* shortest text that reads back as the same value, or the given number of significant digits */
static jstring precision(JNIEnv *env, int digits, double value, int is_float)
{
    char buffer[64];
    if (digits > 0) {
        snprintf(buffer, sizeof buffer, "%.*g", digits, value);
    }
    else {
        for (digits = 1; digits <= 17; digits++) {
            snprintf(buffer, sizeof buffer, "%.*g", digits, value);
            if (is_float ? (float) strtod(buffer, NULL) == (float) value : strtod(buffer, NULL) == value) {
                break;
            }
        }
    }
    return (*env)->NewStringUTF(env, buffer);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_tdb_impl_TDBInterfaceObjectImpl_getMinMaxValueImpl(JNIEnv *env,
        jobject self, jint type_code, jint size, jstring min_or_max)
{
    char buffer[64];
    const char *which = (*env)->GetStringUTFChars(env, min_or_max, NULL);
    int found = min_max(type_code, size, which, buffer, sizeof buffer);
    (*env)->ReleaseStringUTFChars(env, min_or_max, which);
    return found ? (*env)->NewStringUTF(env, buffer) : min_or_max;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_tdb_impl_TDBInterfaceObjectImpl_evaluateImpl(JNIEnv *env, jclass clazz,
        jstring actual_value, jstring expected_value_1, jstring expected_value_2, jint type_code, jint evaluation_mode,
        jdouble float_eval_epsilon, jboolean asap, jint size)
{
    const char *actual = (*env)->GetStringUTFChars(env, actual_value, NULL);
    const char *expected_1 = (*env)->GetStringUTFChars(env, expected_value_1, NULL);
    const char *expected_2 = expected_value_2 == NULL ? NULL : (*env)->GetStringUTFChars(env, expected_value_2, NULL);
    int result = evaluate(actual, expected_1, expected_2, type_code, evaluation_mode, float_eval_epsilon, size);
    (*env)->ReleaseStringUTFChars(env, actual_value, actual);
    (*env)->ReleaseStringUTFChars(env, expected_value_1, expected_1);
    if (expected_2 != NULL) {
        (*env)->ReleaseStringUTFChars(env, expected_value_2, expected_2);
    }
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_tdb_impl_TDBFactoryImpl_applyFloatPrecision__ID(JNIEnv *env, jobject self,
        jint digits, jdouble value)
{
    return precision(env, digits, value, 0);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_tdb_impl_TDBFactoryImpl_applyFloatPrecision__IF(JNIEnv *env, jobject self,
        jint digits, jfloat value)
{
    return precision(env, digits, value, 1);
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_tdb_impl_TDBConverterImpl_IntToPhysImpl(JNIEnv *env, jobject self,
        jstring parameter, jint type, jstring value)
{
    return value;
}

JNIEXPORT jstring JNICALL Java_com_obbebex_tessy_tdb_impl_TDBConverterImpl_PhysToIntImpl(JNIEnv *env, jobject self,
        jstring parameter, jint type, jstring value)
{
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_obbebex_tessy_tdb_impl_TDBConverterImpl_setConversionLibraryImpl(JNIEnv *env,
        jobject self, jstring dll_name, jstring init_parameter)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obbebex_tessy_tdb_impl_TDBConverterImpl_setCloseLogfileImpl(JNIEnv *env, jobject self,
        jboolean export_)
{
}
