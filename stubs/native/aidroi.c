/*
 * Stand-in for the native engine libaidroi behind BestAI (levels 1-4): the native methods that
 * BestAI declares, on one shared board (engine.h).
 */
#include "engine.h"

static Game game;
static int maxDepth = 2;
static int maxTimeMs = 1000;

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAI_initBoard(JNIEnv *env, jclass cls, jint rows, jint cols,
        jint inRow) {
    gameInit(&game, rows, cols, inRow);
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAI_setParameters(JNIEnv *env, jclass cls, jint depth,
        jint timeMs, jintArray weight, jint breadth, jint radius) {
    jsize n = (*env)->GetArrayLength(env, weight);
    maxDepth = depth;
    maxTimeMs = timeMs;
    (*env)->GetIntArrayRegion(env, weight, 0, n < 8 ? n : 8, game.weight);
    game.breadth = breadth < 1 ? 1 : breadth > MAX_BREADTH ? MAX_BREADTH : breadth;
    game.radius = radius;
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAI_playMove(JNIEnv *env, jclass cls, jint x, jint y, jint id) {
    place(&game, x, y, id);
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAI_generateMove(JNIEnv *env, jclass cls, jintArray marks,
        jint id) {
    jint move[2];
    int x, y;
    think(&game, id, maxDepth, maxTimeMs, &x, &y, NULL, NULL);
    move[0] = x;
    move[1] = y;
    (*env)->SetIntArrayRegion(env, marks, 0, 2, move);
}

JNIEXPORT void JNICALL Java_com_branora_carochess_BestAI_stopThinking(JNIEnv *env, jclass cls) {
    game.stop = 1;
}
