/*
 * Stand-in for the private Redis SDK that no registry serves: a small working replacement on
 * Spring Data Redis and Lettuce, with only what this program calls.
 */
package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisSDK {

    /**
     * @param nodes comma-separated host:port list of cluster nodes
     */
    public StringRedisTemplateExt cluster(String nodes) {
        RedisClusterConfiguration configuration = new RedisClusterConfiguration(Arrays.asList(nodes.split("\\s*,\\s*")));
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(configuration);
        connectionFactory.afterPropertiesSet();
        return new StringRedisTemplateExt(connectionFactory);
    }
}
