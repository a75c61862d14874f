/*
 * The Reversi engine behind ReversiGridView's eng_* natives.
 *
 * Squares are numbered column + row * 10: the playing squares are 11..88 and the ring around them
 * (a units or tens digit of 0 or 9) is off the board. Seat 0 is the home side, seat 1 the
 * opposition, and EPieceNone (2) an empty square. Seat 0 moves first.
 *
 * The game keeps its moves in a history, {square, seat} each; a pass is not a move and is not
 * recorded. After an undo the history beyond the current point stays until a new move replaces it.
 *
 * The AI searches in slices on ReversiGridView's worker thread: eng_generateAIMove_Start copies the
 * position, and each eng_generateAIMove_Continue searches one root move to a fixed depth, so the
 * main thread can keep reading the game's own board meanwhile. One mutex guards the game's
 * changes and the search state.
 *
 * strength: more searches deeper. Depth 1 + strength / 6 (30 gives 6, a hint's 20 gives 4), and an
 * exact search to the end once strength / 3 or fewer squares are empty.
 * style: 0 is full play. (style >> 25) & 3 is the chance, in quarters, of playing a random legal
 * move; each of the low bits switches off one term of the evaluation:
 *   0x20 mobility, 0x40 corners, 0x80 the squares next to an empty corner, 0x100 edges.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define EMPTY 2
#define OFF 3
#define MAX_HISTORY 128
#define MAX_MOVES 32
#define WIN_SCORE 100000

#define GAME_CONTINUES 0
#define GAME_HOME_WIN 2
#define GAME_OPP_WIN 3
#define GAME_DRAW 6

#define STYLE_NO_MOBILITY 0x20
#define STYLE_NO_CORNERS 0x40
#define STYLE_NO_CORNER_NEIGHBOURS 0x80
#define STYLE_NO_EDGES 0x100

static const int directions[8] = { 1, 11, 10, 9, -1, -11, -10, -9 };
static const int corners[4] = { 11, 18, 81, 88 };
/* the diagonal neighbour (X square) and the two edge neighbours (C squares) of each corner */
static const int cornerNeighbours[4][3] = { { 22, 12, 21 }, { 27, 17, 28 }, { 72, 71, 82 }, { 77, 78, 87 } };

typedef struct
{
    int board[100];
    int mover;
} Position;

static pthread_mutex_t engineLock = PTHREAD_MUTEX_INITIALIZER;

/* the game */
static Position game;
static int history[MAX_HISTORY][2];
static int historyLength;
static int currentMove;
static int legalMoves[MAX_MOVES];
static int legalMoveCount;
static unsigned int randomState = 1;

/* the search */
static Position searchRoot;
static int searchMoves[MAX_MOVES];
static int searchMoveCount;
static int searchNext;
static int searchDepth;
static int searchStyle;
static int searchBest = -1;
static int searchBestScore;
static int searchDone = 1;
static int searchSeat;

static unsigned int nextRandom(void)
{
    /* xorshift32 */
    randomState ^= randomState << 13;
    randomState ^= randomState >> 17;
    randomState ^= randomState << 5;
    return randomState;
}

static int isOnBoard(int square)
{
    return square >= 11 && square <= 88 && square % 10 != 0 && square % 10 != 9;
}

static void setUpOpening(Position *p)
{
    int square;

    for (square = 0; square < 100; square++)
    {
        p->board[square] = isOnBoard(square) ? EMPTY : OFF;
    }
    p->board[44] = 1;
    p->board[55] = 1;
    p->board[45] = 0;
    p->board[54] = 0;
    p->mover = 0;
}

/* How many discs a move by seat on square flips along one direction. */
static int flipsInDirection(const Position *p, int square, int seat, int direction)
{
    int count = 0;
    int next = square + direction;

    while (p->board[next] == 1 - seat)
    {
        count++;
        next += direction;
    }
    return (p->board[next] == seat) ? count : 0;
}

static int isLegal(const Position *p, int square, int seat)
{
    int d;

    if (square < 0 || square >= 100 || p->board[square] != EMPTY)
    {
        return 0;
    }
    for (d = 0; d < 8; d++)
    {
        if (flipsInDirection(p, square, seat, directions[d]) > 0)
        {
            return 1;
        }
    }
    return 0;
}

static int generateMoves(const Position *p, int seat, int *moves)
{
    int square, count = 0;

    for (square = 11; square <= 88; square++)
    {
        if (isLegal(p, square, seat))
        {
            moves[count++] = square;
        }
    }
    return count;
}

static int hasMove(const Position *p, int seat)
{
    int square;

    for (square = 11; square <= 88; square++)
    {
        if (isLegal(p, square, seat))
        {
            return 1;
        }
    }
    return 0;
}

/* Places the disc, flips every captured line and hands the turn on; a seat with no move passes. */
static void applyMove(Position *p, int square, int seat)
{
    int d, n;

    for (d = 0; d < 8; d++)
    {
        int flips = flipsInDirection(p, square, seat, directions[d]);
        for (n = 1; n <= flips; n++)
        {
            p->board[square + n * directions[d]] = seat;
        }
    }
    p->board[square] = seat;
    p->mover = (!hasMove(p, 1 - seat) && hasMove(p, seat)) ? seat : 1 - seat;
}

static void countDiscs(const Position *p, int *score)
{
    int square;

    score[0] = score[1] = 0;
    for (square = 11; square <= 88; square++)
    {
        if (p->board[square] == 0 || p->board[square] == 1)
        {
            score[p->board[square]]++;
        }
    }
}

static int gameState(const Position *p)
{
    int score[2];

    if (hasMove(p, 0) || hasMove(p, 1))
    {
        return GAME_CONTINUES;
    }
    countDiscs(p, score);
    if (score[0] == score[1])
    {
        return GAME_DRAW;
    }
    return (score[0] > score[1]) ? GAME_HOME_WIN : GAME_OPP_WIN;
}

/* The position after the first moveNumber moves of the history. */
static void replayTo(int moveNumber)
{
    int n;

    setUpOpening(&game);
    for (n = 0; n < moveNumber; n++)
    {
        applyMove(&game, history[n][0], history[n][1]);
    }
    currentMove = moveNumber;
}

/* The evaluation, from seat's side. */
static int evaluate(const Position *p, int seat, int style)
{
    int moves[MAX_MOVES];
    int score[2];
    int value, c, n, square;
    int other = 1 - seat;

    countDiscs(p, score);
    value = score[seat] - score[other];

    if (!(style & STYLE_NO_MOBILITY))
    {
        value += 8 * (generateMoves(p, seat, moves) - generateMoves(p, other, moves));
    }
    for (c = 0; c < 4; c++)
    {
        int owner = p->board[corners[c]];

        if (!(style & STYLE_NO_CORNERS) && owner != EMPTY)
        {
            value += (owner == seat) ? 40 : -40;
        }
        if (!(style & STYLE_NO_CORNER_NEIGHBOURS) && owner == EMPTY)
        {
            for (n = 0; n < 3; n++)
            {
                int neighbour = p->board[cornerNeighbours[c][n]];
                int penalty = (n == 0) ? 20 : 8;

                if (neighbour == seat)
                    value -= penalty;
                else if (neighbour == other)
                    value += penalty;
            }
        }
    }
    if (!(style & STYLE_NO_EDGES))
    {
        for (square = 11; square <= 88; square++)
        {
            if (isOnBoard(square) && (square / 10 == 1 || square / 10 == 8 || square % 10 == 1 || square % 10 == 8))
            {
                if (p->board[square] == seat)
                    value += 3;
                else if (p->board[square] == other)
                    value -= 3;
            }
        }
    }
    return value;
}

static int finalScore(const Position *p, int seat)
{
    int score[2];
    int difference;

    countDiscs(p, score);
    difference = score[seat] - score[1 - seat];
    if (difference == 0)
    {
        return 0;
    }
    return (difference > 0) ? WIN_SCORE + difference : -WIN_SCORE + difference;
}

/* Negamax with alpha-beta, from the mover's side; a pass keeps the depth. */
static int search(const Position *p, int depth, int alpha, int beta, int style)
{
    int moves[MAX_MOVES];
    int count, n;
    int seat = p->mover;

    count = generateMoves(p, seat, moves);
    if (count == 0)
    {
        Position passed = *p;

        if (!hasMove(p, 1 - seat))
        {
            return finalScore(p, seat);
        }
        passed.mover = 1 - seat;
        return -search(&passed, depth, -beta, -alpha, style);
    }
    if (depth <= 0)
    {
        return evaluate(p, seat, style);
    }
    for (n = 0; n < count; n++)
    {
        Position child = *p;
        int value;

        applyMove(&child, moves[n], seat);
        value = (child.mover == seat) ? search(&child, depth - 1, alpha, beta, style)
                                      : -search(&child, depth - 1, -beta, -alpha, style);
        if (value > alpha)
        {
            alpha = value;
            if (alpha >= beta)
            {
                break;
            }
        }
    }
    return alpha;
}

static jintArray makeIntPair(JNIEnv *env, int first, int second)
{
    jint values[2];
    jintArray result = (*env)->NewIntArray(env, 2);

    values[0] = first;
    values[1] = second;
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1initNewGame(JNIEnv *env, jobject thiz, jint seed)
{
    pthread_mutex_lock(&engineLock);
    randomState = seed ? (unsigned int)seed : 1;
    historyLength = 0;
    replayTo(0);
    legalMoveCount = 0;
    pthread_mutex_unlock(&engineLock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getCurrentPlayer(JNIEnv *env, jobject thiz)
{
    return game.mover;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getPieceOnBoard(JNIEnv *env, jobject thiz, jint square)
{
    return isOnBoard(square) ? game.board[square] : EMPTY;
}

JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getScore(JNIEnv *env, jobject thiz)
{
    int score[2];

    countDiscs(&game, score);
    return makeIntPair(env, score[0], score[1]);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1generateLegalMoves(JNIEnv *env, jobject thiz)
{
    legalMoveCount = generateMoves(&game, game.mover, legalMoves);
    return legalMoveCount;
}

/* Move n of the last generated list, or with -1 the move that the last AI search found. */
JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getMoveData(JNIEnv *env, jobject thiz, jint n)
{
    if (n == -1)
    {
        int square, seat;

        pthread_mutex_lock(&engineLock);
        square = searchDone ? searchBest : -1;
        seat = searchSeat;
        pthread_mutex_unlock(&engineLock);
        return makeIntPair(env, square, seat);
    }
    if (n >= 0 && n < legalMoveCount)
    {
        return makeIntPair(env, legalMoves[n], game.mover);
    }
    return makeIntPair(env, -1, game.mover);
}

JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1playUserMove(JNIEnv *env, jobject thiz, jintArray moveCoords)
{
    jint move[2];
    jboolean played = JNI_FALSE;

    if ((*env)->GetArrayLength(env, moveCoords) < 2)
    {
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, moveCoords, 0, 2, move);

    pthread_mutex_lock(&engineLock);
    if (move[1] == game.mover && currentMove < MAX_HISTORY && isLegal(&game, move[0], game.mover))
    {
        history[currentMove][0] = move[0];
        history[currentMove][1] = move[1];
        applyMove(&game, move[0], move[1]);
        currentMove++;
        historyLength = currentMove;
        played = JNI_TRUE;
    }
    pthread_mutex_unlock(&engineLock);
    return played;
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1testGameState(JNIEnv *env, jobject thiz)
{
    return gameState(&game);
}

JNIEXPORT jint JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getCurrentMoveInHistory(JNIEnv *env, jobject thiz)
{
    return currentMove;
}

JNIEXPORT jintArray JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1getMoveFromHistory(JNIEnv *env, jobject thiz, jint index)
{
    if (index >= 0 && index < historyLength)
    {
        return makeIntPair(env, history[index][0], history[index][1]);
    }
    return makeIntPair(env, -1, -1);
}

JNIEXPORT void JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1rewindSingleMove(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&engineLock);
    if (currentMove > 0)
    {
        replayTo(currentMove - 1);
    }
    pthread_mutex_unlock(&engineLock);
}

JNIEXPORT void JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1jumpToGivenMove(JNIEnv *env, jobject thiz, jint moveNumber)
{
    pthread_mutex_lock(&engineLock);
    if (moveNumber >= 0 && moveNumber <= historyLength)
    {
        replayTo(moveNumber);
    }
    pthread_mutex_unlock(&engineLock);
}

JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1generateAIMove_1Start(JNIEnv *env, jobject thiz, jint strength, jint style)
{
    int empties, score[2];

    pthread_mutex_lock(&engineLock);
    searchRoot = game;
    searchSeat = game.mover;
    searchStyle = style;
    searchMoveCount = generateMoves(&searchRoot, searchSeat, searchMoves);
    searchNext = 0;
    searchBest = -1;
    searchBestScore = -2 * WIN_SCORE;
    searchDone = 0;

    countDiscs(&searchRoot, score);
    empties = 64 - score[0] - score[1];
    searchDepth = (empties <= strength / 3) ? empties : 1 + strength / 6;

    if (searchMoveCount <= 1)
    {
        searchBest = (searchMoveCount == 1) ? searchMoves[0] : -1;
        searchDone = 1;
    }
    else if ((int)(nextRandom() % 4) < ((style >> 25) & 3))
    {
        searchBest = searchMoves[nextRandom() % searchMoveCount];
        searchDone = 1;
    }
    pthread_mutex_unlock(&engineLock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_uk_co_zalnovik_rr_ReversiGridView_eng_1generateAIMove_1Continue(JNIEnv *env, jobject thiz)
{
    jboolean done;

    pthread_mutex_lock(&engineLock);
    if (!searchDone)
    {
        Position child = searchRoot;
        int square = searchMoves[searchNext++];
        int value;

        applyMove(&child, square, searchSeat);
        value = (child.mover == searchSeat)
              ? search(&child, searchDepth - 1, searchBestScore, 2 * WIN_SCORE, searchStyle)
              : -search(&child, searchDepth - 1, -2 * WIN_SCORE, -searchBestScore, searchStyle);
        if (value > searchBestScore)
        {
            searchBestScore = value;
            searchBest = square;
        }
        searchDone = (searchNext >= searchMoveCount);
    }
    done = searchDone ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&engineLock);
    return done;
}
