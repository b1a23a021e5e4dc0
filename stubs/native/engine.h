/*
 * Stand-in for the native caro engines (libaidroi, libcarovda), shared by aidroi.c and carovda.c.
 * It holds a real board and chooses moves by scoring the empty cells near the stones from the
 * lines both sides would make there, looking a few moves ahead while time allows.
 * Each library includes it and keeps a board of its own.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define MAX_SIDE 40
#define MAX_BREADTH 16
#define WIN_SCORE 1000000

/* weight[]: five, open four, four, open three, three, open two, two, open one */
static const int DEFAULT_WEIGHT[8] = {100000, 10000, 1000, 1000, 100, 100, 10, 10};
static const int DIRS[4][2] = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

typedef struct {
    int rows, cols, inRow, caro;
    signed char cell[MAX_SIDE][MAX_SIDE];
    int count;
    int movesX[MAX_SIDE * MAX_SIDE], movesY[MAX_SIDE * MAX_SIDE];
    volatile int stop;
    long long deadline;
    int weight[8];
    int breadth, radius;
} Game;

typedef struct {
    int x, y, score;
} Move;

typedef void (*Report)(void *ctx, int x, int y, int depth, int score);

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void gameInit(Game *g, int rows, int cols, int inRow) {
    memset(g->cell, 0, sizeof g->cell);
    g->rows = rows > MAX_SIDE ? MAX_SIDE : rows;
    g->cols = cols > MAX_SIDE ? MAX_SIDE : cols;
    g->inRow = inRow;
    g->count = 0;
    g->stop = 0;
    if (g->weight[0] == 0) {
        memcpy(g->weight, DEFAULT_WEIGHT, sizeof g->weight);
        g->breadth = 8;
        g->radius = 2;
    }
}

static int onBoard(const Game *g, int x, int y) {
    return x >= 0 && y >= 0 && x < g->rows && y < g->cols;
}

static int place(Game *g, int x, int y, int side) {
    if (!onBoard(g, x, y) || g->cell[x][y] != 0) {
        return -1;
    }
    g->cell[x][y] = (signed char) side;
    g->movesX[g->count] = x;
    g->movesY[g->count] = y;
    g->count++;
    return 0;
}

static void unplaceLast(Game *g) {
    if (g->count > 0) {
        g->count--;
        g->cell[g->movesX[g->count]][g->movesY[g->count]] = 0;
    }
}

/* Length of side's line through (x, y) as if (x, y) held its stone; open counts the empty ends,
 * blocked the ends held by the other side. */
static int lineRun(const Game *g, int x, int y, int d, int side, int *open, int *blocked) {
    int n = 1, s;
    *open = 0;
    *blocked = 0;
    for (s = -1; s <= 1; s += 2) {
        int cx = x + s * DIRS[d][0], cy = y + s * DIRS[d][1];
        while (onBoard(g, cx, cy) && g->cell[cx][cy] == side) {
            n++;
            cx += s * DIRS[d][0];
            cy += s * DIRS[d][1];
        }
        if (onBoard(g, cx, cy)) {
            if (g->cell[cx][cy] == 0) {
                (*open)++;
            } else {
                (*blocked)++;
            }
        }
    }
    return n;
}

/* With the caro rule a five blocked by the other side at both ends does not win. */
static int isFive(const Game *g, int n, int blocked) {
    return n >= g->inRow && !(g->caro && blocked == 2);
}

static int lineScore(const Game *g, int x, int y, int side, int *wins) {
    int d, open, blocked, total = 0;
    for (d = 0; d < 4; d++) {
        int n = lineRun(g, x, y, d, side, &open, &blocked);
        int k = g->inRow - n;
        if (isFive(g, n, blocked)) {
            *wins = 1;
            total += g->weight[0];
        } else if (open > 0 && k <= 3) {
            total += g->weight[2 * k - (open == 2)];
        } else if (open == 2) {
            total += g->weight[7];
        }
    }
    return total;
}

/* A move's worth: its own lines, and nine tenths of the lines it takes from the other side. */
static int cellScore(const Game *g, int x, int y, int side) {
    int wins = 0, other = 0;
    int attack = lineScore(g, x, y, side, &wins);
    int defend = lineScore(g, x, y, 3 - side, &other);
    return wins ? WIN_SCORE : attack + defend * 9 / 10;
}

static int nearStone(const Game *g, int x, int y) {
    int i, j;
    for (i = x - g->radius; i <= x + g->radius; i++) {
        for (j = y - g->radius; j <= y + g->radius; j++) {
            if (onBoard(g, i, j) && g->cell[i][j] != 0) {
                return 1;
            }
        }
    }
    return 0;
}

/* The best empty cells near the stones for side, best first. */
static int candidates(const Game *g, int side, Move *best) {
    int n = 0, x, y, i;
    if (g->count == 0) {
        best[0].x = g->rows / 2;
        best[0].y = g->cols / 2;
        best[0].score = 0;
        return 1;
    }
    for (x = 0; x < g->rows; x++) {
        for (y = 0; y < g->cols; y++) {
            Move m;
            if (g->cell[x][y] != 0 || !nearStone(g, x, y)) {
                continue;
            }
            m.x = x;
            m.y = y;
            m.score = cellScore(g, x, y, side);
            if (n < g->breadth) {
                n++;
            } else if (m.score <= best[n - 1].score) {
                continue;
            }
            for (i = n - 1; i > 0 && best[i - 1].score < m.score; i--) {
                best[i] = best[i - 1];
            }
            best[i] = m;
        }
    }
    return n;
}

static int timeUp(const Game *g) {
    return g->stop || nowMs() >= g->deadline;
}

/* Value for side of its best move, looking depth moves ahead: a move's score less half of the
 * best answer to it. */
static int search(Game *g, int side, int depth, int *bx, int *by) {
    Move m[MAX_BREADTH];
    int n = candidates(g, side, m), i, best = -2 * WIN_SCORE;
    if (n == 0) {
        return 0;
    }
    *bx = m[0].x;
    *by = m[0].y;
    if (depth <= 1 || m[0].score >= WIN_SCORE) {
        return m[0].score;
    }
    for (i = 0; i < n && !timeUp(g); i++) {
        int rx, ry, v;
        place(g, m[i].x, m[i].y, side);
        v = m[i].score - search(g, 3 - side, depth - 1, &rx, &ry) / 2;
        unplaceLast(g);
        if (v > best) {
            best = v;
            *bx = m[i].x;
            *by = m[i].y;
        }
    }
    return best;
}

/* Deepens the search one move at a time until maxDepth, the time limit or a stop; the first
 * depth always completes, so a stopped search still has a move. *bx is -1 on a full board. */
static int think(Game *g, int side, int maxDepth, int timeMs, int *bx, int *by, Report report, void *ctx) {
    int d, score;
    g->deadline = nowMs() + timeMs;
    *bx = -1;
    *by = -1;
    score = search(g, side, 1, bx, by);
    if (*bx < 0) {
        return 0;
    }
    if (report) {
        report(ctx, *bx, *by, 1, score);
    }
    for (d = 2; d <= maxDepth && score < WIN_SCORE && !timeUp(g); d++) {
        int x, y, v = search(g, side, d, &x, &y);
        if (timeUp(g)) {
            break;
        }
        *bx = x;
        *by = y;
        score = v;
        if (report) {
            report(ctx, x, y, d, v);
        }
    }
    return score;
}
