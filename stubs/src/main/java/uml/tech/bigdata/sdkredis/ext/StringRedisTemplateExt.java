/*
 * Stand-in for the private Redis SDK's template: Spring Data Redis's StringRedisTemplate plus the
 * one added member that this program calls.
 */
package uml.tech.bigdata.sdkredis.ext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

public class StringRedisTemplateExt extends StringRedisTemplate {

    public StringRedisTemplateExt(RedisConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * Reads all keys with one multi-get; a key that no longer exists maps to null.
     */
    public Map<String, String> mgetByKeys(List<String> keys) {
        Map<String, String> result = new HashMap<>();
        List<String> values = opsForValue().multiGet(keys);
        for (int i = 0; i < keys.size(); i++) {
            result.put(keys.get(i), values.get(i));
        }
        return result;
    }
}
