package cse.config.server.itemmeta;

import cse.config.multidimen.DimensionUtil;
import cse.config.server.validator.Validator;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class MetaValidator {
    private static final int MAX_ITEM_LENGTH = 256;

    private static final Predicate<String> KEY_PREDICATE = Pattern.compile("^[a-zA-Z0-9._-]+$").asPredicate();

    public Future<Boolean> validate(String dimension, JsonObject metas, StringBuffer contextMessage){
        Future<Boolean> future = Future.future();
        if(! DimensionUtil.validate(dimension)){
          future.fail("dimension invalid");
        }else {
          future.complete(metas.stream().allMatch((meta) ->{
            if(! keyValid(meta.getKey())){
              contextMessage.append("key: " + meta.getKey() + " out of " + MAX_ITEM_LENGTH + " or not up to regular expression");
              return false;
            }
            boolean isValid = Validator.validator(Json.decodeValue(meta.getValue().toString(), ValidatorMeta.class)).selfValid();
            if(! isValid){
              contextMessage.append("key: " + meta.getKey() + " convert to validatorMeta failed");
            }
            return isValid;
          }));
        }
        return future;
    }

    /**
     * 校验item_key是否含有非法字符
     * @return: key不合法 false
     */
    private boolean keyValid(String key){
        if(key.length() > MAX_ITEM_LENGTH){
            return false;
        }else if(!KEY_PREDICATE.test(key)){
            return false;
        }
        return true;
    }
}
