/*
 * Stand-in for the native engine libcarovda behind BestAIv5 (levels 5-7): the native methods that
 * BestAIv5 declares, on a board of its own (engine.h). Positions are packed as BestAIv5 reads
 * them, ((x + 4) << 5) | (y + 4); black (1) moves first and the sides alternate.
 * The app never chooses the RENJU rule, so the forbidden list is always empty.
 */
#include "engine.h"

#define RULE_CARO 2

typedef struct {
    JNIEnv *env;
    jobject callback;
    jmethodID method;
} Callback;

static Game game;

static int pack(int x, int y) {
    return ((x + 4) << 5) | (y + 4);
}

static void reportMove(void *ctx, int x, int y, int depth, int score) {
    Callback *cb = (Callback *) ctx;
    (*cb->env)->CallVoidMethod(cb->env, cb->callback, cb->method, pack(x, y), depth, score);
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniInitialize(JNIEnv *env, jobject self,
        jobject context, jint boardSize, jint option, jint rule) {
    gameInit(&game, boardSize, boardSize, 5);
    game.caro = rule == RULE_CARO;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniPlayMove(JNIEnv *env, jobject self, jshort pos) {
    game.stop = 0;
    return place(&game, (pos >> 5) - 4, (pos & 0x1f) - 4, game.count % 2 == 0 ? 1 : 2);
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAIv5_jniUndo(JNIEnv *env, jobject self) {
    game.stop = 0;
    unplaceLast(&game);
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniGetMoveCount(JNIEnv *env, jobject self) {
    return game.count;
}

JNIEXPORT jshort JNICALL Java_com_branora_carochess_BestAIv5_jniFindSolution(JNIEnv *env, jobject self,
        jobject callback, jint depth, jint threads, jint timeLimit) {
    Callback cb;
    int x, y;
    cb.env = env;
    cb.callback = callback;
    cb.method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "callbackFromJni", "(III)V");
    think(&game, game.count % 2 == 0 ? 1 : 2, depth, timeLimit, &x, &y, reportMove, &cb);
    return (jshort) (x < 0 ? 0 : pack(x, y));
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAIv5_jniStopThinking(JNIEnv *env, jobject self) {
    game.stop = 1;
}

/* Writes the packed positions of the stones for which test(n, open, blocked) holds in some line. */
static int listStones(jint *out, int (*test)(int n, int open, int blocked)) {
    int count = 0, x, y, d, open, blocked;
    for (x = 0; x < game.rows; x++) {
        for (y = 0; y < game.cols; y++) {
            for (d = 0; game.cell[x][y] != 0 && d < 4; d++) {
                if (test(lineRun(&game, x, y, d, game.cell[x][y], &open, &blocked), open, blocked)) {
                    out[count++] = pack(x, y);
                    break;
                }
            }
        }
    }
    return count;
}

static int inThreat(int n, int open, int blocked) {
    return (n == game.inRow - 1 && open > 0) || (n == game.inRow - 2 && open == 2);
}

static int inFive(int n, int open, int blocked) {
    return isFive(&game, n, blocked);
}

static jint writeList(JNIEnv *env, jintArray buffer, int (*test)(int, int, int)) {
    jint out[MAX_SIDE * MAX_SIDE];
    int count = listStones(out, test);
    jsize size = (*env)->GetArrayLength(env, buffer);
    if (count > size) {
        count = size;
    }
    (*env)->SetIntArrayRegion(env, buffer, 0, count, out);
    return count;
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniGetThreatPos(JNIEnv *env, jobject self,
        jintArray buffer) {
    return writeList(env, buffer, inThreat);
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniGetWinPos(JNIEnv *env, jobject self,
        jintArray buffer) {
    return writeList(env, buffer, inFive);
}

JNIEXPORT jint JNICALL Java_com_branora_carochess_BestAIv5_jniGetForbidListBlackWithType(JNIEnv *env,
        jobject self, jintArray buffer) {
    return 0;
}

JNIEXPORT jshort JNICALL Java_com_branora_carochess_BestAIv5_jniDispose(JNIEnv *env, jobject self) {
    gameInit(&game, 0, 0, 5);
    return 0;
}
