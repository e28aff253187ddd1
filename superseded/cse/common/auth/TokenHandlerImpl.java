/*
 * Authenticates requests in token mode. handle lets whitelisted paths through and otherwise calls
 * tokenValid, which first resolves a TokenPair through getServiceToken, either from the
 * X-Auth-Token header or by exchanging the AK, SHA secret and project headers for a token; cached
 * pairs, invalid keys and attempt checks live in TokenPool. The inner service user then passes
 * directly, and any other user goes through the RoleValidator beans in ascending order until one
 * gives a decisive result. Any failure, missing verdict or denial ends in a 401 response.
 */
package cse.common.auth;

import cse.common.auth.bean.PaasAdminKey;
import cse.common.auth.valid.PreValidator;
import cse.common.auth.valid.RoleValidator;
import cse.common.auth.valid.ValidResult;
import cse.common.http.error.ErrorHandler;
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

/**
 * 通过iam服务接口来验证token合法性
 */
@Component("tokenHandler")
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class TokenHandlerImpl extends TokenHandler implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenHandlerImpl.class);

    private static final String EXCEED_TIMES_MSG = "Number of authentication times exceed limit!";

    /**
     * Over-limit failures are logged once per this many occurrences: counts 0, 1000, 2000 and so
     * on are logged, and the rest are dropped.
     */
    private static final int EXCEED_TIMES_INTERVAL = 1000;

    @Value("${cse.server.proxymode:iamproxy}")
    private String proxyMode;

    @Value("${paas.domain:op_svc_cse}")
    private String innerUser;

    @Autowired
    private IAMClient iamClient;

    @Autowired
    private IAMProxyClient iamProxyClient;

    @Autowired
    @Qualifier("paasAdminKey")
    private PaasAdminKey paasAdminKey;

    @Autowired
    private List<RoleValidator> roleValidatorList;

    /**
     * Counts over-limit failures across all requests handled by this bean; it is used only to thin
     * out the log.
     */
    private int exceedTimes = 0;

    /**
     * Sorts the injected validators by ascending order(), so lower values run first in the chain
     * that tokenValid builds.
     */
    @Override
    public void afterPropertiesSet() {
        if (!CollectionUtils.isEmpty(roleValidatorList)) {
            roleValidatorList.sort(Comparator.comparingInt(RoleValidator::order));
        }
    }

    @Override
    public void handle(RoutingContext context) {
        // A whitelisted path must equal the normalised path exactly; e.g. /health/x is not
        // skipped.
        for (String path : TokenAcessMgr.getPaths()) {
            if (path.equals(context.normalisedPath())) {
                context.next();
                return;
            }
        }
        tokenValid(context).setHandler(ar -> {
            String errorMsg = "";
            ValidResult validResult = ar.result();
            boolean failed = false;
            // A failed future, a null or indeterminate result, and a DENY result all produce a
            // failure message; any other result lets the request continue.
            if (ar.failed()) {
                errorMsg = ar.cause().getMessage();
                if (!StringUtils.isEmpty(errorMsg)) {
                    errorMsg = "auth token valid fail: " + errorMsg;
                } else {
                    // 超过次数限制，后续生成的异常没有堆栈
                    errorMsg = "auth token valid fail: too many errors!";
                }
                failed = true;
            } else if (validResult == null || ValidResult.Result.INDETERIMINATE.equals(validResult.getValidResult())) {
                errorMsg = "auth token valid fail: Unknown User";
                failed = true;
            } else if (ValidResult.Result.DENY.equals(validResult.getValidResult())) {
                errorMsg = "auth token valid fail: " + validResult.getMsg();
                failed = true;
            }

            if (failed) {
                // This matches the message produced when getServiceToken fails with
                // EXCEED_TIMES_MSG; those log lines also carry the X-Service-AK header value.
                if (("auth token valid fail: " + EXCEED_TIMES_MSG).equalsIgnoreCase(errorMsg)) {
                    // 超过次数限制的错误按间隔记录日志
                    if ((exceedTimes++ % EXCEED_TIMES_INTERVAL) == 0) {
                        LOGGER.error(errorMsg + context.request().getHeader("X-Service-AK"));
                    }
                } else {
                    LOGGER.error(errorMsg);
                }
                // Ends the request with 401; the return keeps context.next() from running for a
                // rejected request.
                ErrorHandler.rawResponse(context, HttpResponseStatus.UNAUTHORIZED.code(), HttpResponseStatus.UNAUTHORIZED.code(), errorMsg);
                return;
            }
            context.next();
        });
    }

    @Override
    public Future<ValidResult> tokenValid(MultiMap headers, HttpMethod method, String path, String remoteAddr, Consumer<Token> call) {
        // The token reaches the callback before any role check, so it is set on the context even
        // when validation later denies the request.
        return getServiceToken(headers, remoteAddr).compose(tokenPair -> {
            // 通过回调传出token
            if (call != null) {
                call.accept(tokenPair.getToken());
            }
            Future<ValidResult> future = Future.future();

            String userName = tokenPair.getToken().getToken().getUser().getName();
            String domainName = tokenPair.getToken().getToken().getUser().getDomain().getName();
            // Both the user name and its domain name must equal the configured inner user,
            // ignoring case; e.g. with the default op_svc_cse, a user op_svc_cse in domain other
            // still goes through the validators.
            if (innerUser.equalsIgnoreCase(userName) && innerUser.equalsIgnoreCase(domainName)) {
                PreValidator.createHeaders(headers, tokenPair);
                // 内部用户跳过接口鉴权
                future.complete(ValidResult.success());
                return future;
            }
            // The chain starts indeterminate, and each validator is called only while the previous
            // result is null or indeterminate; the first decisive result passes through the
            // remaining steps unchanged. For example, if the first validator returns indeterminate
            // and the second DENY, the third is never called and the result is DENY. If every
            // validator is undecided, or the list is empty, handle reports Unknown User.
            future.complete(ValidResult.indeterminate());
            for (RoleValidator validator : roleValidatorList) {
                future = future.compose(ret -> {
                    if (ret == null || ValidResult.Result.INDETERIMINATE.equals(ret.getValidResult())) {
                        if (ret == null) {
                            LOGGER.warn("RoleValidator {} return null, skip it", validator.getClass().getSimpleName());
                        }
                        return validator.valid(headers, method, path, remoteAddr, tokenPair);
                    }
                    return Future.succeededFuture(ret);
                });
            }
            return future;
        });
    }

    @Override
    public Future<TokenPair> getServiceToken(MultiMap headers, String remoteAddr) {
        String xAuthToken = headers.get("X-Auth-Token");
        String tokenHashCode = TokenPool.getTokenKey(xAuthToken);
        if (!StringUtils.isEmpty(tokenHashCode)) {
            // TokenPool.validate is checked before the cache, so a key it rejects fails with
            // EXCEED_TIMES_MSG even when a cached token exists.
            if (!TokenPool.validate(tokenHashCode)) {
                return Future.failedFuture(EXCEED_TIMES_MSG);
            }
            TokenPair tokenPair = TokenPool.get(tokenHashCode);
            if (tokenPair == null) {
                // On a cache miss, TokenHelper decodes the header value; an empty result marks the
                // key invalid in TokenPool and fails.
                String plainTk = TokenHelper.createToken(xAuthToken);
                if (StringUtils.isEmpty(plainTk)) {
                    TokenPool.cacheInvalid(tokenHashCode);
                    return Future.failedFuture("invalid token");
                }

                Token newToken = Token.createToken(plainTk);
                newToken.setTokenKey(tokenHashCode);
                tokenPair = new TokenPair(xAuthToken, newToken);
                TokenPool.put(tokenHashCode, tokenPair);
            }
            // Expiry is checked on every call, cached pairs included, and an expired token is
            // marked invalid before failing.
            if (TokenHelper.isTokenExpired(tokenPair.getToken())) {
                TokenPool.cacheInvalid(tokenHashCode);
                return Future.failedFuture("Auth token is expired");
            }
            return Future.succeededFuture(tokenPair);
        }
        // 手上没有token情况下，用ak/sk/project来鉴权
        String ak = headers.get("X-Service-AK");
        String shaAKSK = headers.get("X-Service-ShaAKSK");
        String project = headers.get("X-Service-Project");
        String tokenKey = TokenPool.getTokenKey(remoteAddr, ak, shaAKSK, project);
        // The key is built and checked even when some headers are missing, so incomplete requests
        // are still subject to TokenPool.validate.
        if (!TokenPool.validate(tokenKey)) {
            return Future.failedFuture(EXCEED_TIMES_MSG);
        }
        if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(shaAKSK) || StringUtils.isEmpty(project)) {
            // 非法密钥的快速过滤
            TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
            return Future.failedFuture("AK/SK/project not present");
        }
        TokenPair tokenPair = TokenPool.get(tokenKey);
        // A cached pair is reused only while it is unexpired; an expired one is replaced by a
        // fresh exchange below.
        if (tokenPair != null && !TokenHelper.isTokenExpired(tokenPair.getToken())) {
            return Future.succeededFuture(tokenPair);
        }

        // 通过密钥换取新的token
        Future<TokenPair> tokenFuture = proxyMode.equals("iamproxy")
                ? getTokenFromIam(ak, shaAKSK, project, remoteAddr)
                : getTokenFromCseProxy(ak, shaAKSK, project, remoteAddr);
        // The new token is tagged with its cache key and stored under it, so a later lookup with
        // the same key finds it.
        return tokenFuture.map(tk -> {
            tk.getToken().setTokenKey(tokenKey);
            TokenPool.put(tokenKey, tk);
            return tk;
        });
    }

    /**
     * Chains admin login, secret-key lookup, hash check and a project-scoped token request; the
     * first failing step fails the returned future with its cause, and an exception while hashing
     * counts as a mismatch.
     */
    private Future<TokenPair> getTokenFromIam(String ak, String shaAKSK, String project, String remoteAddr) {
        Future<TokenPair> tokenPairFuture = Future.future();

        // 使用管理员账号获取token
        iamClient.getTokenByPwd(paasAdminKey.getUser().toCharArray(),
                    paasAdminKey.getPwd().toCharArray(),
                    paasAdminKey.getDomain())
            .compose(adminToken -> iamClient.getSecretKey(adminToken, ak))
            .compose(secretKey -> {
                // 根据AK取得sk，计算sha后与请求头中的shaAKSK比对
                Future<String> matchedSecretKey = Future.future();
                try {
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
            .setHandler(ar -> {
                if (ar.succeeded()) {
                    tokenPairFuture.complete(ar.result());
                } else {
                    tokenPairFuture.fail(ar.cause());
                }
            });
        return tokenPairFuture;
    }

    private Future<TokenPair> getTokenFromCseProxy(String ak, String shaAKSK, String project, String remoteAddr) {
        // Passes null as the internal token; the proxy's X-Subject-Token header becomes the pair's
        // token string, and the response body is parsed into its Token.
        return iamProxyClient
                .getServiceToken(ak, shaAKSK, project, null, remoteAddr)
                .map(simpleToken -> {
                    Token token = Token.createToken(simpleToken.getValue());
                    return new TokenPair(simpleToken.getKey(), token);
                });
    }
}
