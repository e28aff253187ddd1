/*
 * Active when cse.server.authmode is token; it authenticates each request and either continues the
 * route or answers 401. Credentials come from an X-Auth-Token header, which is decoded locally and
 * cached in TokenPool under a key derived from it. Without that header, they come from the
 * X-Service-AK, X-Service-ShaAKSK and X-Service-Project headers, which are exchanged for a token
 * through IAM or the CSE proxy depending on proxymode and cached under a key that also covers the
 * client address. Every lookup first passes TokenPool.validate, and failures are recorded with
 * cacheInvalid. A resolved token then goes through the inner-user shortcut or the ordered
 * validator chain.
 */
package cse.common.auth;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.auth.iam.IAMCertLoader;
import cse.common.auth.iam.IAMClient;
import cse.common.auth.iam.TokenProxyClient;
import cse.common.auth.valid.PreValidator;
import cse.common.auth.valid.ValidResult;
import cse.common.auth.valid.Validator;
import cse.common.http.error.ErrorHandler;
import cse.common.https.HttpUtil;
import cse.common.sign.SignerUtils;
import cse.common.token.Token;
import cse.common.token.TokenHelper;
import cse.common.token.TokenPair;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component("tokenHandler")
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class TokenHandlerImpl extends TokenHandler implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenHandlerImpl.class);
    private static final String EXCEED_TIMES_MSG = "Number of authentication times exceed limit!";
    /**
     * Rate-limit failures are logged once per this many occurrences: with the counter at 0 the
     * failure is logged, at 1 to 999 it is not, and at 1000 it is logged again.
     */
    private static final int EXCEED_TIMES_INTERVAL = 1000;
    /**
     * Minimum gap in milliseconds, 301 seconds, between certificate reloads triggered by tokens
     * that fail to decode.
     */
    private static final int CERT_RELOAD_MIN_TIME = 301000;

    /**
     * Only the exact value iamproxy sends AK/SK exchanges to IAM; any other value uses
     * tokenProxyClient.
     */
    @Value("${cse.server.proxymode:iamproxy}")
    private String proxyMode;

    /**
     * A token whose user name and domain name both equal this value, ignoring case, skips the
     * validators.
     */
    @Value("${paas.domain:op_svc_cse}")
    private String innerUser;

    @Autowired private IAMClient iamClient;

    @Autowired(required = false) private TokenProxyClient tokenProxyClient;

    /**
     * Optional; when absent, IAM-mode AK/SK requests fail before contacting IAM.
     */
    @Autowired(required = false)
    @Qualifier("paasAdminKey")
    private PaasAdminKey paasAdminKey;

    @Autowired private List<Validator> validators;

    @Autowired private IAMCertLoader iamCertLoader;

    private int exceedTimes = 0;
    /** 上一次加载证书的时间 */
    private long lastCertReloadTime = 0L;

    /**
     * Failure message used when any of the three AK/SK headers is missing or empty.
     */
    private static final String NoValidHeaderError = "AK/SK/project not present";

    @Override
    public void afterPropertiesSet() {
        // Ascending order puts the lowest order value first, which matters because tokenValid
        // chains validators in list order and stops at the first decisive result.
        if (!CollectionUtils.isEmpty(validators)) {
            validators.sort(Comparator.comparingInt(Validator::order));
        }
    }

    /**
     * 处理请求，添加启动参数 cse.server.authmode=token 时生效
     *
     * @param context
     */
    @Override
    public void handle(RoutingContext context) {
        // Every outcome ends in one of two actions: context.next() or a 401 response.
        tokenValid(context)
                .setHandler(
                        ar -> {
                            String errorMsg = "";
                            ValidResult validResult = ar.result();

                            boolean failed = false;
                            // A failed future comes from token resolution or a validator;
                            // whitelisted paths then proceed regardless of the cause.
                            if (ar.failed()) {
                                errorMsg = ar.cause().getMessage();
                                // 在白名单中的url，如果没有token/ak/sk或超过次数限制，则跳过鉴权直接访问
                                if (TokenAcessMgr.whiteListCheck(context.normalisedPath())) {
                                    context.next();
                                    return;
                                }

                                if (!StringUtils.isEmpty(errorMsg)) {
                                    errorMsg = "auth token valid fail: " + errorMsg;
                                } else {
                                    // A failure with no message gets the generic too-many-errors
                                    // text.
                                    errorMsg = "auth token valid fail: too many errors!";
                                }

                                failed = true;
                            } else if (validResult == null
                                    || ValidResult.Result.INDETERIMINATE.equals(
                                            validResult.getValidResult())) {
                                // Null or indeterminate means no validator reached a decision, for
                                // instance when the validator list is empty.
                                errorMsg = "auth token valid fail: Unknown User";

                                failed = true;
                            } else if (ValidResult.Result.DENY.equals(validResult.getValidResult())) {
                                errorMsg = "auth token valid fail: " + validResult.getMsg();

                                failed = true;
                            }

                            // 失败信息回写
                            if (failed) {
                                // Matches when the failure message was EXCEED_TIMES_MSG, which
                                // getServiceToken returns when TokenPool.validate refuses the key.
                                if (("auth token valid fail: " + EXCEED_TIMES_MSG).equalsIgnoreCase(errorMsg)) {
                                    // 超过次数限制的错误按间隔记录日志
                                    if ((exceedTimes++ % EXCEED_TIMES_INTERVAL) == 0) {
                                        LOGGER.error(
                                                errorMsg
                                                        + context.request()
                                                                .getHeader("X-Service-AK"));
                                    }
                                } else {
                                    // Denied and undecided results have not been checked against
                                    // the whitelist yet, so whitelisted paths pass here even after
                                    // a validator denies them.
                                    if (TokenAcessMgr.whiteListCheck(context.normalisedPath())) {
                                        context.next();
                                        return;
                                    }
                                    LOGGER.error(errorMsg);
                                }

                                ErrorHandler.rawResponse(
                                        context,
                                        HttpResponseStatus.UNAUTHORIZED.code(),
                                        HttpResponseStatus.UNAUTHORIZED.code(),
                                        errorMsg);
                                return;
                            }

                            context.next();
                        });
    }

    /**
     * Gathers headers, method, normalised path and client address from the request. The callback
     * stores the Token in the context under X_AUTH_TOKEN and adds an x-real-client-addr header
     * before any validator runs.
     */
    public Future<ValidResult> tokenValid(RoutingContext context) {
        MultiMap headers = context.request().headers();
        HttpMethod method = context.request().method();
        String path = context.normalisedPath();
        String remoteAddr = HttpUtil.getRemoteAddr(context.request());
        return tokenValid(
                headers,
                method,
                path,
                remoteAddr,
                token -> {
                    context.put("X_AUTH_TOKEN", token);
                    context.request().headers().add("x-real-client-addr", remoteAddr);
                });
    }

    /**
     * 根据请求中的信息，校验token有效性
     *
     * @param headers 请求头
     * @param method 请求方法
     * @param path 请求路径
     * @param remoteAddr 客户端地址
     * @param call 回调函数
     */
    @Override
    public Future<ValidResult> tokenValid(
            MultiMap headers,
            HttpMethod method,
            String path,
            String remoteAddr,
            Consumer<Token> call) {
        return getServiceToken(headers, remoteAddr)
                .compose(
                        tokenPair -> {
                            // The callback fires as soon as a token pair is resolved, before the
                            // inner-user shortcut or validators, so it runs even for requests that
                            // are later denied.
                            if (call != null) {
                                call.accept(tokenPair.getToken());
                            }

                            Future<ValidResult> future = Future.future();
                            String userName =
                                    tokenPair.getToken().getToken().getUser().getName();
                            String domainName =
                                    tokenPair.getToken().getToken().getUser().getDomain().getName();
                            // The inner user skips all validators; PreValidator.createHeaders is
                            // applied to the headers and success is returned.
                            if (innerUser.equalsIgnoreCase(userName) && innerUser.equalsIgnoreCase(domainName)) {
                                PreValidator.createHeaders(headers, tokenPair);
                                future.complete(ValidResult.success());
                                return future;
                            }

                            // Seeding with indeterminate makes the first validator run, and each
                            // later stage passes a decisive result through unchanged. For example,
                            // with validators ordered A, B, C where A returns indeterminate and B
                            // returns deny, C is never called and deny is returned.
                            future.complete(ValidResult.indeterminate());
                            for (Validator validator : validators) {
                                future =
                                        future.compose(
                                                ret -> {
                                                    if (ret != null
                                                            && !ValidResult.Result.INDETERIMINATE.equals(
                                                                    ret.getValidResult())) {
                                                        return Future.succeededFuture(ret);
                                                    }

                                                    // A null from the previous stage is logged, and the
                                                    // current validator then runs just as it would for
                                                    // indeterminate.
                                                    if (ret == null) {
                                                        LOGGER.warn(
                                                                "RoleValidator {} return null, skip it",
                                                                validator
                                                                        .getClass()
                                                                        .getSimpleName());
                                                    }
                                                    return validator.valid(
                                                            headers,
                                                            method,
                                                            path,
                                                            remoteAddr,
                                                            tokenPair);
                                                });
                            }
                            // With no validators the seeded indeterminate result comes back, which
                            // handle reports as Unknown User.
                            return future;
                        });
    }

    /**
     * 根据请求中的信息，获取token对
     *
     * @param headers 请求头
     */
    @Override
    public Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr) {
        String xAuthToken = headers.get("X-Auth-Token");
        // An empty key means no usable token header, so resolution falls through to the AK/SK
        // headers below.
        String tokenHashCode = TokenPool.getTokenKey(xAuthToken);
        if (!StringUtils.isEmpty(tokenHashCode)) {
            // When validate returns false, the request fails with the rate-limit message before
            // any decoding.
            if (!TokenPool.validate(tokenHashCode)) {
                return Future.failedFuture(EXCEED_TIMES_MSG);
            }
            TokenPair tokenPair = TokenPool.get(tokenHashCode);
            if (tokenPair == null) {
                // On a cache miss the header is decoded locally, and an empty result counts as an
                // invalid token.
                String plainTk = TokenHelper.decode(xAuthToken);
                if (StringUtils.isEmpty(plainTk)) {
                    // Reloads IAM certificates at most once per CERT_RELOAD_MIN_TIME. Since
                    // lastCertReloadTime starts at 0, the first undecodable token triggers a
                    // reload at once, and another within 301 seconds does not.
                    if (System.currentTimeMillis() - lastCertReloadTime > CERT_RELOAD_MIN_TIME) {
                        iamCertLoader.reload();
                        lastCertReloadTime = System.currentTimeMillis();
                    }
                    TokenPool.cacheInvalid(tokenHashCode);
                    return Future.failedFuture("invalid token");
                }
                // The new Token is tagged with its cache key and cached together with the raw
                // header value.
                Token newToken = Token.createToken(plainTk);
                newToken.setTokenKey(tokenHashCode);
                tokenPair = new TokenPair(xAuthToken, newToken);
                TokenPool.put(tokenHashCode, tokenPair);
            }
            // Expiry is checked for cached and freshly decoded tokens alike, and an expired one is
            // marked invalid.
            if (TokenHelper.isTokenExpired(tokenPair.getToken())) {
                TokenPool.cacheInvalid(tokenHashCode);
                return Future.failedFuture("Auth token is expired");
            }
            return Future.succeededFuture(tokenPair);
        }

        String ak = headers.get("X-Service-AK");
        String shaAKSK = headers.get("X-Service-ShaAKSK");
        String project = headers.get("X-Service-Project");
        // The key includes the client address, so the same credentials sent from two addresses are
        // cached separately.
        String tokenKey = TokenPool.getTokenKey(remoteAddr, ak, shaAKSK, project);
        // The rate gate is consulted before the header check, so requests with missing headers are
        // also refused once validate returns false.
        if (!TokenPool.validate(tokenKey)) {
            return Future.failedFuture(EXCEED_TIMES_MSG);
        }
        if (StringUtils.isEmpty(ak)
                || StringUtils.isEmpty(shaAKSK)
                || StringUtils.isEmpty(project)) {
            // Incomplete header sets are recorded as invalid under the same four values used for
            // the key.
            TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
            return Future.failedFuture(NoValidHeaderError);
        }
        TokenPair tokenPair = TokenPool.get(tokenKey);
        // A cached, unexpired pair is reused; an expired or absent one triggers a fresh exchange.
        if (tokenPair != null && !TokenHelper.isTokenExpired(tokenPair.getToken())) {
            return Future.succeededFuture(tokenPair);
        }

        Future<TokenPair> tokenFuture =
                proxyMode.equals("iamproxy")
                        ? getTokenFromIam(ak, shaAKSK, project, remoteAddr)
                        : getTokenFromCseProxy(ak, shaAKSK, project, remoteAddr);

        Future<TokenPair> resultFuture = Future.future();
        // Failures mark the key invalid. Successes tag the Token with tokenKey and cache the pair
        // before completing resultFuture.
        tokenFuture.setHandler(
                ar -> {
                    if (ar.failed()) {
                        TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
                        resultFuture.fail(ar.cause());
                        return;
                    }

                    ar.result().getToken().setTokenKey(tokenKey);
                    TokenPool.put(tokenKey, ar.result());
                    resultFuture.complete(ar.result());
                });
        return resultFuture;
    }

    /**
     * Uses the admin credentials to get an admin token, then fetches the secret key for the AK. It
     * checks that sha256Encode of that secret key and the AK equals the ShaAKSK header, then asks
     * IAM for a project-scoped token pair. Any failing step skips the rest and fails the returned
     * future.
     */
    private Future<TokenPair> getTokenFromIam(
            String ak, String shaAKSK, String project, String remoteAddr) {
        Future<TokenPair> tokenPairFuture = Future.future();
        if (paasAdminKey == null) {
            return Future.failedFuture("paas admin key is not configured");
        }
        iamClient
                .getTokenByPwd(
                        paasAdminKey.getUser().toCharArray(),
                        paasAdminKey.getPwd().toCharArray(),
                        paasAdminKey.getDomain())
                .compose(adminToken -> iamClient.getSecretKey(adminToken, ak))
                .compose(
                        secretKey -> {
                            Future<String> matchedSecretKey = Future.future();
                            try {
                                // An exception while hashing is reported as the same AK/SK
                                // mismatch as an unequal digest.
                                String curShaSK = SignerUtils.sha256Encode(secretKey, ak);
                                if (curShaSK.equals(shaAKSK)) {
                                    matchedSecretKey.complete(secretKey);
                                } else {
                                    matchedSecretKey.fail("AK/SK is not mismatching!");
                                }
                            } catch (Exception e) {
                                matchedSecretKey.fail("AK/SK is not mismatching!");
                            }
                            return matchedSecretKey;
                        })
                .compose(secretKey -> iamClient.getTokenPairByAKSKProject(ak, secretKey, project))
                .setHandler(
                        ar -> {
                            if (ar.succeeded()) {
                                tokenPairFuture.complete(ar.result());
                            } else {
                                tokenPairFuture.fail(ar.cause());
                            }
                        });
        return tokenPairFuture;
    }

    /**
     * Asks the proxy client for a service token, passing null as its fourth argument. It builds a
     * TokenPair whose raw token string is simpleToken's key and whose Token is parsed from its
     * value.
     */
    private Future<TokenPair> getTokenFromCseProxy(
            String ak, String shaAKSK, String project, String remoteAddr) {
        return tokenProxyClient
                .getServiceToken(ak, shaAKSK, project, null, remoteAddr)
                .map(
                        simpleToken -> {
                            Token token = Token.createToken(simpleToken.getValue());
                            return new TokenPair(simpleToken.getKey(), token);
                        });
    }
}
