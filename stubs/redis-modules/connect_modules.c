/*
 * connect_modules.c - stand-in for the Redis search (FT.*) and time-series (TS.*) module
 * commands used by this project, for a plain redis-server 7.0 (Debian ships neither module).
 * Load it with: redis-server --loadmodule connect_modules.so   (see start.sh)
 *
 * Commands: FT.CREATE, FT.INFO, FT._LIST, FT.DROPINDEX, FT.SEARCH, TS.CREATE, TS.INFO, TS.ADD,
 * limited to the arguments the project sends. They work on the real keyspace:
 *  - an index is a definition kept in module memory (name, prefixes, schema fields); FT.SEARCH
 *    finds the hashes whose key starts with one of its prefixes.
 *  - a series is a sorted set at <key> (score = timestamp, member "<ts>:<value>") plus a hash
 *    <key>:tsmeta holding retention, duplicate policy and labels; the hash marks existence, so
 *    TS.INFO works on a series without samples and SCAN <key>* + UNLINK removes both.
 *
 * Left out / different from the real modules:
 *  - TYPE shows the core type of the storage (zset, hash), not a module type;
 *  - indexes are not kept across a restart (only in memory; callers recreate them);
 *  - FT.SEARCH takes only the `*` query, with LIMIT and SORTBY (numeric sort);
 *  - a search scans the keyspace (KEYS + HGETALL), there is no real index.
 *
 * No redismodule.h: the few API pointers are declared below and fetched through the getter
 * that Redis stores at the start of the context passed to RedisModule_OnLoad.
 * Build: gcc -O2 -fPIC -shared -o connect_modules.so connect_modules.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct RedisModuleCtx Ctx;
typedef struct RedisModuleString Str;
typedef struct RedisModuleCallReply Reply;
typedef int (*CmdFunc)(Ctx *, Str **, int);

enum { OK = 0, ERR = 1 };
enum { R_STRING = 0, R_ERROR = 1, R_INTEGER = 2, R_ARRAY = 3 };

#define APIS(X) \
    X(void, SetModuleAttribs, (Ctx *, const char *, int, int)) \
    X(int, CreateCommand, (Ctx *, const char *, CmdFunc, const char *, int, int, int)) \
    X(void, AutoMemory, (Ctx *)) \
    X(int, WrongArity, (Ctx *)) \
    X(Reply *, Call, (Ctx *, const char *, const char *, ...)) \
    X(int, CallReplyType, (Reply *)) \
    X(size_t, CallReplyLength, (Reply *)) \
    X(Reply *, CallReplyArrayElement, (Reply *, size_t)) \
    X(const char *, CallReplyStringPtr, (Reply *, size_t *)) \
    X(long long, CallReplyInteger, (Reply *)) \
    X(int, ReplyWithSimpleString, (Ctx *, const char *)) \
    X(int, ReplyWithError, (Ctx *, const char *)) \
    X(int, ReplyWithLongLong, (Ctx *, long long)) \
    X(int, ReplyWithArray, (Ctx *, long)) \
    X(int, ReplyWithStringBuffer, (Ctx *, const char *, size_t)) \
    X(int, ReplyWithCallReply, (Ctx *, Reply *)) \
    X(Str *, CreateString, (Ctx *, const char *, size_t)) \
    X(int, StringAppendBuffer, (Ctx *, Str *, const char *, size_t)) \
    X(const char *, StringPtrLen, (const Str *, size_t *)) \
    X(int, StringToLongLong, (const Str *, long long *)) \
    X(int, StringToDouble, (const Str *, double *)) \
    X(long long, Milliseconds, (void)) \
    X(void *, Alloc, (size_t)) \
    X(void, Free, (void *)) \
    X(char *, Strdup, (const char *))

#define DECLARE(ret, name, args) static ret(*RM_##name) args;
APIS(DECLARE)

/* ---------- helpers ---------- */

static int is(Str *s, const char *lit) {
    return strcasecmp(RM_StringPtrLen(s, NULL), lit) == 0;
}

static void reply_cstr(Ctx *ctx, const char *s) { RM_ReplyWithStringBuffer(ctx, s, strlen(s)); }

static const char *reply_str(Reply *r, size_t *len) {
    return r && RM_CallReplyType(r) == R_STRING ? RM_CallReplyStringPtr(r, len) : NULL;
}

static int is_empty_array(Reply *r) {
    return !r || RM_CallReplyType(r) != R_ARRAY || RM_CallReplyLength(r) == 0;
}

/* ---------- FT.*: index definitions in module memory ---------- */

typedef struct Index {
    char *name;
    int nprefix, nfield;
    char **prefix, **field, **type; /* field[i] has type[i] */
    struct Index *next;
} Index;

static Index *indexes;

static Index *find_index(Str *name) {
    for (Index *ix = indexes; ix; ix = ix->next)
        if (strcmp(ix->name, RM_StringPtrLen(name, NULL)) == 0) return ix;
    return NULL;
}

static char *dup(Str *s) { return RM_Strdup(RM_StringPtrLen(s, NULL)); }

static void free_index(Index *ix) {
    for (int i = 0; i < ix->nprefix; i++) RM_Free(ix->prefix[i]);
    for (int i = 0; i < ix->nfield; i++) RM_Free(ix->field[i]), RM_Free(ix->type[i]);
    RM_Free(ix->prefix), RM_Free(ix->field), RM_Free(ix->type), RM_Free(ix->name), RM_Free(ix);
}

/* FT.CREATE idx [ON HASH] [PREFIX n p ...] SCHEMA field type [SORTABLE] ... */
static int FtCreate(Ctx *ctx, Str **argv, int argc) {
    if (argc < 3) return RM_WrongArity(ctx);
    if (find_index(argv[1])) return RM_ReplyWithError(ctx, "Index already exists");
    Index *ix = RM_Alloc(sizeof *ix);
    memset(ix, 0, sizeof *ix);
    ix->name = dup(argv[1]);
    ix->prefix = RM_Alloc(sizeof(char *) * argc);
    ix->field = RM_Alloc(sizeof(char *) * argc);
    ix->type = RM_Alloc(sizeof(char *) * argc);
    const char *err = NULL;
    int i = 2, schema = 0;
    long long n;
    while (!err && !schema && i < argc) {
        if (is(argv[i], "ON") && i + 1 < argc) {
            if (!is(argv[i + 1], "HASH")) err = "ERR only ON HASH is supported";
            i += 2;
        } else if (is(argv[i], "PREFIX") && i + 1 < argc) {
            if (RM_StringToLongLong(argv[i + 1], &n) != OK || n < 1 || i + 2 + n > argc)
                err = "ERR bad PREFIX arguments";
            else
                for (i += 2; n > 0; n--) ix->prefix[ix->nprefix++] = dup(argv[i++]);
        } else if (is(argv[i], "SCHEMA")) {
            schema = 1, i++;
        } else {
            err = "ERR unsupported FT.CREATE argument";
        }
    }
    while (!err && i < argc) {
        if (i + 1 >= argc) { err = "ERR missing field type in SCHEMA"; break; }
        ix->field[ix->nfield] = dup(argv[i]);
        ix->type[ix->nfield++] = dup(argv[i + 1]);
        for (i += 2; i < argc && (is(argv[i], "SORTABLE") || is(argv[i], "UNF")); i++);
    }
    if (!err && (!schema || ix->nfield == 0)) err = "ERR SCHEMA with at least one field required";
    if (err) {
        free_index(ix);
        return RM_ReplyWithError(ctx, err);
    }
    if (ix->nprefix == 0) ix->prefix[ix->nprefix++] = RM_Strdup(""); /* default: every hash */
    ix->next = indexes;
    indexes = ix;
    return RM_ReplyWithSimpleString(ctx, "OK");
}

/* FT.INFO idx -> [index_name, idx, index_definition, [...], attributes, [[...], ...]] */
static int FtInfo(Ctx *ctx, Str **argv, int argc) {
    if (argc != 2) return RM_WrongArity(ctx);
    Index *ix = find_index(argv[1]);
    if (!ix) return RM_ReplyWithError(ctx, "Unknown Index name");
    RM_ReplyWithArray(ctx, 6);
    reply_cstr(ctx, "index_name");
    reply_cstr(ctx, ix->name);
    reply_cstr(ctx, "index_definition");
    RM_ReplyWithArray(ctx, 4);
    reply_cstr(ctx, "key_type");
    reply_cstr(ctx, "HASH");
    reply_cstr(ctx, "prefixes");
    RM_ReplyWithArray(ctx, ix->nprefix);
    for (int i = 0; i < ix->nprefix; i++) reply_cstr(ctx, ix->prefix[i]);
    reply_cstr(ctx, "attributes");
    RM_ReplyWithArray(ctx, ix->nfield);
    for (int i = 0; i < ix->nfield; i++) {
        RM_ReplyWithArray(ctx, 6);
        reply_cstr(ctx, "identifier");
        reply_cstr(ctx, ix->field[i]);
        reply_cstr(ctx, "attribute");
        reply_cstr(ctx, ix->field[i]);
        reply_cstr(ctx, "type");
        reply_cstr(ctx, ix->type[i]);
    }
    return OK;
}

static int FtList(Ctx *ctx, Str **argv, int argc) {
    (void)argv;
    if (argc != 1) return RM_WrongArity(ctx);
    long n = 0;
    for (Index *ix = indexes; ix; ix = ix->next) n++;
    RM_ReplyWithArray(ctx, n);
    for (Index *ix = indexes; ix; ix = ix->next) reply_cstr(ctx, ix->name);
    return OK;
}

/* FT.DROPINDEX idx: forgets the definition, keeps the documents. */
static int FtDropIndex(Ctx *ctx, Str **argv, int argc) {
    if (argc != 2) return RM_WrongArity(ctx);
    for (Index **p = &indexes; *p; p = &(*p)->next) {
        if (strcmp((*p)->name, RM_StringPtrLen(argv[1], NULL)) == 0) {
            Index *ix = *p;
            *p = ix->next;
            free_index(ix);
            return RM_ReplyWithSimpleString(ctx, "OK");
        }
    }
    return RM_ReplyWithError(ctx, "Unknown Index name");
}

typedef struct { const char *key; size_t keylen; Reply *hash; int has; double val; } Doc;

static int sort_desc;

static int cmp_doc(const void *a, const void *b) {
    const Doc *x = a, *y = b;
    if (x->has != y->has) return y->has - x->has; /* docs without the field go last */
    if (x->has && x->val != y->val) return (x->val < y->val) == !sort_desc ? -1 : 1;
    size_t n = x->keylen < y->keylen ? x->keylen : y->keylen; /* then by key, for a stable order */
    int c = memcmp(x->key, y->key, n);
    return c ? c : (x->keylen > y->keylen) - (x->keylen < y->keylen);
}

/* FT.SEARCH idx * [LIMIT offset num] [SORTBY field [ASC|DESC]] -> [total, key, [f, v, ...], ...] */
static int FtSearch(Ctx *ctx, Str **argv, int argc) {
    if (argc < 3) return RM_WrongArity(ctx);
    RM_AutoMemory(ctx);
    Index *ix = find_index(argv[1]);
    if (!ix) return RM_ReplyWithError(ctx, "Unknown Index name");
    if (strcmp(RM_StringPtrLen(argv[2], NULL), "*") != 0)
        return RM_ReplyWithError(ctx, "ERR only the * query is supported");
    long long offset = 0, num = 10;
    const char *sortby = NULL;
    sort_desc = 0;
    for (int i = 3; i < argc; i++) {
        if (is(argv[i], "LIMIT") && i + 2 < argc) {
            if (RM_StringToLongLong(argv[i + 1], &offset) != OK || offset < 0 ||
                RM_StringToLongLong(argv[i + 2], &num) != OK || num < 0)
                return RM_ReplyWithError(ctx, "ERR bad LIMIT arguments");
            i += 2;
        } else if (is(argv[i], "SORTBY") && i + 1 < argc) {
            sortby = RM_StringPtrLen(argv[++i], NULL);
            if (i + 1 < argc && (is(argv[i + 1], "ASC") || is(argv[i + 1], "DESC")))
                sort_desc = is(argv[++i], "DESC");
        } else {
            return RM_ReplyWithError(ctx, "ERR unsupported FT.SEARCH argument");
        }
    }
    /* One prefix: KEYS <escaped prefix>*, otherwise KEYS * and filter. */
    const char *p = ix->nprefix == 1 ? ix->prefix[0] : "";
    char *pattern = RM_Alloc(2 * strlen(p) + 2), *q = pattern;
    for (; *p; *q++ = *p++)
        if (strchr("*?[]\\", *p)) *q++ = '\\';
    strcpy(q, "*");
    Reply *keys = RM_Call(ctx, "KEYS", "c", pattern);
    RM_Free(pattern);
    size_t nkeys = keys ? RM_CallReplyLength(keys) : 0, total = 0;
    Doc *docs = RM_Alloc(sizeof(Doc) * (nkeys + 1));
    for (size_t k = 0; k < nkeys; k++) {
        Doc *d = &docs[total];
        d->key = reply_str(RM_CallReplyArrayElement(keys, k), &d->keylen);
        int match = 0;
        for (int j = 0; d->key && j < ix->nprefix && !match; j++)
            match = d->keylen >= strlen(ix->prefix[j]) &&
                    memcmp(d->key, ix->prefix[j], strlen(ix->prefix[j])) == 0;
        if (!match) continue;
        d->hash = RM_Call(ctx, "HGETALL", "b", d->key, d->keylen);
        if (is_empty_array(d->hash)) continue; /* not a hash */
        d->has = 0;
        for (size_t f = 0; sortby && f + 1 < RM_CallReplyLength(d->hash); f += 2) {
            size_t flen, vlen;
            const char *fname = reply_str(RM_CallReplyArrayElement(d->hash, f), &flen);
            const char *v = reply_str(RM_CallReplyArrayElement(d->hash, f + 1), &vlen);
            if (!fname || !v || flen != strlen(sortby) || memcmp(fname, sortby, flen) != 0) continue;
            char buf[64], *end;
            snprintf(buf, sizeof buf, "%.*s", (int)vlen, v);
            d->val = strtod(buf, &end);
            d->has = end != buf && *end == '\0';
        }
        total++;
    }
    qsort(docs, total, sizeof(Doc), cmp_doc);
    size_t from = (size_t)offset < total ? (size_t)offset : total;
    size_t to = (size_t)num < total - from ? from + (size_t)num : total;
    RM_ReplyWithArray(ctx, 1 + 2 * (long)(to - from));
    RM_ReplyWithLongLong(ctx, (long long)total);
    for (size_t k = from; k < to; k++) {
        RM_ReplyWithStringBuffer(ctx, docs[k].key, docs[k].keylen);
        RM_ReplyWithCallReply(ctx, docs[k].hash);
    }
    RM_Free(docs);
    return OK;
}

/* ---------- TS.*: sorted set <key> + metadata hash <key>:tsmeta ---------- */

static const char *policies[] = {"block", "first", "last", "min", "max", "sum"};
enum { P_BLOCK, P_FIRST, P_LAST, P_MIN, P_MAX, P_SUM, P_COUNT };

typedef struct { long long retention; int policy, on_dup, labels; } Opts; /* labels: argv index */

static int policy_of(const char *s, size_t len) {
    for (int p = 0; p < P_COUNT; p++)
        if (len == strlen(policies[p]) && strncasecmp(s, policies[p], len) == 0) return p;
    return -1;
}

/* [RETENTION ms] [DUPLICATE_POLICY p] [ON_DUPLICATE p] [ENCODING e] [CHUNK_SIZE n] [LABELS k v ...] */
static const char *parse_opts(Str **argv, int i, int argc, Opts *o) {
    o->retention = 0, o->policy = P_BLOCK, o->on_dup = -1, o->labels = argc;
    for (; i < argc; i++) {
        if (is(argv[i], "LABELS")) {
            o->labels = i + 1;
            return (argc - o->labels) % 2 ? "ERR TSDB: LABELS needs key value pairs" : NULL;
        }
        if (i + 1 >= argc) return "ERR TSDB: missing option value";
        size_t len;
        const char *v = RM_StringPtrLen(argv[i + 1], &len);
        if (is(argv[i], "RETENTION")) {
            if (RM_StringToLongLong(argv[i + 1], &o->retention) != OK || o->retention < 0)
                return "ERR TSDB: invalid RETENTION";
        } else if (is(argv[i], "DUPLICATE_POLICY") || is(argv[i], "ON_DUPLICATE")) {
            int p = policy_of(v, len);
            if (p < 0) return "ERR TSDB: unknown duplicate policy";
            *(is(argv[i], "ON_DUPLICATE") ? &o->on_dup : &o->policy) = p;
        } else if (!is(argv[i], "ENCODING") && !is(argv[i], "CHUNK_SIZE")) {
            return "ERR TSDB: unsupported option";
        }
        i++;
    }
    return NULL;
}

static Str *meta_key(Ctx *ctx, Str *key) {
    size_t len;
    const char *k = RM_StringPtrLen(key, &len);
    Str *m = RM_CreateString(ctx, k, len);
    RM_StringAppendBuffer(ctx, m, ":tsmeta", 7);
    return m;
}

static int key_exists(Ctx *ctx, Str *key) {
    Reply *r = RM_Call(ctx, "EXISTS", "s", key);
    return r && RM_CallReplyType(r) == R_INTEGER && RM_CallReplyInteger(r) > 0;
}

static void create_series(Ctx *ctx, Str *meta, Str **argv, int argc, Opts *o) {
    RM_Call(ctx, "HSET", "!sclcc", meta, "retention", o->retention, "duplicate_policy",
            policies[o->policy]);
    for (int i = o->labels; i + 1 < argc; i += 2) {
        size_t len;
        const char *k = RM_StringPtrLen(argv[i], &len);
        Str *field = RM_CreateString(ctx, "label:", 6);
        RM_StringAppendBuffer(ctx, field, k, len);
        RM_Call(ctx, "HSET", "!sss", meta, field, argv[i + 1]);
    }
}

/* Reads retention and duplicate policy of a series; 0 when it does not exist. */
static int read_meta(Ctx *ctx, Str *meta, long long *retention, int *policy) {
    if (!key_exists(ctx, meta)) return 0;
    char buf[32];
    size_t len;
    const char *s = reply_str(RM_Call(ctx, "HGET", "sc", meta, "retention"), &len);
    snprintf(buf, sizeof buf, "%.*s", s ? (int)len : 0, s ? s : "");
    *retention = strtoll(buf, NULL, 10);
    s = reply_str(RM_Call(ctx, "HGET", "sc", meta, "duplicate_policy"), &len);
    *policy = s ? policy_of(s, len) : P_BLOCK;
    return 1;
}

/* Parses the first sample "<ts>:<value>" of a ZRANGE-like reply; 0 when there is none. */
static int first_sample(Reply *r, long long *ts, double *val) {
    if (is_empty_array(r)) return 0;
    size_t len;
    const char *m = reply_str(RM_CallReplyArrayElement(r, 0), &len);
    char buf[128], *colon;
    snprintf(buf, sizeof buf, "%.*s", m ? (int)len : 0, m ? m : "");
    *ts = strtoll(buf, &colon, 10);
    *val = *colon == ':' ? strtod(colon + 1, NULL) : 0;
    return 1;
}

static int sample_at(Ctx *ctx, Str *key, long long idx, long long *ts, double *val) {
    return first_sample(RM_Call(ctx, "ZRANGE", "sll", key, idx, idx), ts, val);
}

/* TS.CREATE key [options] -> OK */
static int TsCreate(Ctx *ctx, Str **argv, int argc) {
    if (argc < 2) return RM_WrongArity(ctx);
    RM_AutoMemory(ctx);
    Str *meta = meta_key(ctx, argv[1]);
    if (key_exists(ctx, argv[1]) || key_exists(ctx, meta))
        return RM_ReplyWithError(ctx, "ERR TSDB: key already exists");
    Opts o;
    const char *err = parse_opts(argv, 2, argc, &o);
    if (err) return RM_ReplyWithError(ctx, err);
    create_series(ctx, meta, argv, argc, &o);
    return RM_ReplyWithSimpleString(ctx, "OK");
}

/* TS.INFO key -> [totalSamples, n, firstTimestamp, t, lastTimestamp, t, retentionTime, ms,
 *                 duplicatePolicy, p, labels, [[k, v], ...]] */
static int TsInfo(Ctx *ctx, Str **argv, int argc) {
    if (argc != 2) return RM_WrongArity(ctx);
    RM_AutoMemory(ctx);
    Str *meta = meta_key(ctx, argv[1]);
    long long retention, first = 0, last = 0;
    int policy;
    double v;
    if (!read_meta(ctx, meta, &retention, &policy))
        return RM_ReplyWithError(ctx, "ERR TSDB: the key does not exist");
    Reply *n = RM_Call(ctx, "ZCARD", "s", argv[1]);
    sample_at(ctx, argv[1], 0, &first, &v);
    sample_at(ctx, argv[1], -1, &last, &v);
    Reply *h = RM_Call(ctx, "HGETALL", "s", meta);
    size_t hlen = RM_CallReplyLength(h), nlabels = 0, len;
    for (size_t i = 0; i < hlen; i += 2) {
        const char *f = reply_str(RM_CallReplyArrayElement(h, i), &len);
        nlabels += f && len > 6 && memcmp(f, "label:", 6) == 0;
    }
    RM_ReplyWithArray(ctx, 12);
    reply_cstr(ctx, "totalSamples");
    RM_ReplyWithLongLong(ctx, RM_CallReplyType(n) == R_INTEGER ? RM_CallReplyInteger(n) : 0);
    reply_cstr(ctx, "firstTimestamp");
    RM_ReplyWithLongLong(ctx, first);
    reply_cstr(ctx, "lastTimestamp");
    RM_ReplyWithLongLong(ctx, last);
    reply_cstr(ctx, "retentionTime");
    RM_ReplyWithLongLong(ctx, retention);
    reply_cstr(ctx, "duplicatePolicy");
    reply_cstr(ctx, policy >= 0 ? policies[policy] : "block");
    reply_cstr(ctx, "labels");
    RM_ReplyWithArray(ctx, (long)nlabels);
    for (size_t i = 0; i < hlen; i += 2) {
        const char *f = reply_str(RM_CallReplyArrayElement(h, i), &len);
        if (!f || len <= 6 || memcmp(f, "label:", 6) != 0) continue;
        RM_ReplyWithArray(ctx, 2);
        RM_ReplyWithStringBuffer(ctx, f + 6, len - 6);
        RM_ReplyWithCallReply(ctx, RM_CallReplyArrayElement(h, i + 1));
    }
    return OK;
}

/* TS.ADD key <ts|*> <value> [options] -> ts. Creates the series when missing. */
static int TsAdd(Ctx *ctx, Str **argv, int argc) {
    if (argc < 4) return RM_WrongArity(ctx);
    RM_AutoMemory(ctx);
    long long ts, retention, last_ts, old_ts;
    double val, old;
    int policy;
    if (is(argv[2], "*")) ts = RM_Milliseconds();
    else if (RM_StringToLongLong(argv[2], &ts) != OK || ts < 0)
        return RM_ReplyWithError(ctx, "ERR TSDB: invalid timestamp");
    if (RM_StringToDouble(argv[3], &val) != OK) return RM_ReplyWithError(ctx, "ERR TSDB: invalid value");
    Opts o;
    const char *err = parse_opts(argv, 4, argc, &o);
    if (err) return RM_ReplyWithError(ctx, err);

    Str *meta = meta_key(ctx, argv[1]);
    if (!read_meta(ctx, meta, &retention, &policy)) {
        if (key_exists(ctx, argv[1])) return RM_ReplyWithError(ctx, "ERR TSDB: the key is not a TSDB key");
        create_series(ctx, meta, argv, argc, &o);
        retention = o.retention, policy = o.policy;
    }
    if (o.on_dup >= 0) policy = o.on_dup;

    int has_last = sample_at(ctx, argv[1], -1, &last_ts, &old);
    if (retention > 0 && has_last && ts < last_ts - retention)
        return RM_ReplyWithError(ctx, "ERR TSDB: Timestamp is older than retention");
    if (first_sample(RM_Call(ctx, "ZRANGEBYSCORE", "sll", argv[1], ts, ts), &old_ts, &old)) {
        switch (policy) {
        case P_BLOCK:
            return RM_ReplyWithError(ctx, "ERR TSDB: Error at upsert, update is not supported "
                                          "when DUPLICATE_POLICY is set to BLOCK mode");
        case P_FIRST: return RM_ReplyWithLongLong(ctx, ts);
        case P_MIN: val = old < val ? old : val; break;
        case P_MAX: val = old > val ? old : val; break;
        case P_SUM: val += old; break;
        }
        RM_Call(ctx, "ZREMRANGEBYSCORE", "!sll", argv[1], ts, ts);
    }
    char member[96];
    snprintf(member, sizeof member, "%lld:%.17g", ts, val);
    RM_Call(ctx, "ZADD", "!slc", argv[1], ts, member);
    if (retention > 0) { /* drop samples older than newest - retention */
        char max[32];
        snprintf(max, sizeof max, "(%lld", (has_last && last_ts > ts ? last_ts : ts) - retention);
        RM_Call(ctx, "ZREMRANGEBYSCORE", "!scc", argv[1], "-inf", max);
    }
    return RM_ReplyWithLongLong(ctx, ts);
}

/* ---------- module entry point ---------- */

int RedisModule_OnLoad(Ctx *ctx, Str **argv, int argc) {
    (void)argv, (void)argc;
    int (*get_api)(const char *, void *) = ((void **)ctx)[0];
#define LOAD(ret, name, args) \
    if (get_api("RedisModule_" #name, (void *)&RM_##name) != 0) return ERR;
    APIS(LOAD)
    RM_SetModuleAttribs(ctx, "connectstub", 1, 1);
    struct { const char *name; CmdFunc fn; const char *flags; int key; } cmds[] = {
        {"FT.CREATE", FtCreate, "write deny-oom", 0},
        {"FT.INFO", FtInfo, "readonly", 0},
        {"FT._LIST", FtList, "readonly", 0},
        {"FT.DROPINDEX", FtDropIndex, "write", 0},
        {"FT.SEARCH", FtSearch, "readonly", 0},
        {"TS.CREATE", TsCreate, "write deny-oom", 1},
        {"TS.INFO", TsInfo, "readonly", 1},
        {"TS.ADD", TsAdd, "write deny-oom", 1},
    };
    for (size_t i = 0; i < sizeof cmds / sizeof cmds[0]; i++)
        if (RM_CreateCommand(ctx, cmds[i].name, cmds[i].fn, cmds[i].flags, cmds[i].key, cmds[i].key,
                             cmds[i].key) != OK)
            return ERR;
    return OK;
}
