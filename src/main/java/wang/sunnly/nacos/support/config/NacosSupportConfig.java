/*
 * Spring configuration that builds the Nacos config and naming clients from one server-address
 * property and declares the two monitoring services. Each bean is created only when no other bean
 * of that type exists. serverAddr is injected before the bean methods run, so both clients point
 * at the same server. The component scan covers the whole support package, which picks up the
 * controller, listeners and registration service that use these beans.
 */
package wang.sunnly.nacos.support.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;
import wang.sunnly.nacos.support.monitor.service.impl.NacosMonitorServiceImpl;
import wang.sunnly.nacos.support.nacosconfig.service.NacosConfigMonitorService;
import wang.sunnly.nacos.support.nacosconfig.service.impl.NacosConfigMonitorServiceImpl;

@Configuration
@ComponentScan("wang.sunnly.nacos.support")
public class NacosSupportConfig {
    /**
     * nacos服务地址
     */
    @Value("${spring.cloud.nacos.config.server-addr}")
    private String serverAddr;

    /**
     * 声明configService配置服务对象
     * @return
     * @throws NacosException
     */
    @Bean
    @ConditionalOnMissingBean
    ConfigService configService() throws NacosException {
        Properties properties = new Properties();
        // The config client factory reads the server address from the serverAddr key of the
        // properties it is given.
        properties.put("serverAddr", serverAddr);
        return NacosFactory.createConfigService(properties);
    }

    /**
     * 声明namingService服务对象
     * @return
     * @throws NacosException
     */
    @Bean
    @ConditionalOnMissingBean
    NamingService namingService() throws NacosException {
        // The naming client takes the address string directly instead of a Properties object.
        return NamingFactory.createNamingService(serverAddr);
    }

    /**
     * 定义服务监控Bean
     * @return
     */
    @Bean
    @ConditionalOnMissingBean
    NacosMonitorService nacosMonitorService() {
        // NacosMonitorServiceImpl carries no component annotation, so this method is what makes it
        // a bean and lets Spring fill its autowired namingService.
        return new NacosMonitorServiceImpl();
    }

    /**
     * 定义注册配置监听bean
     * @return
     */
    @Bean
    @ConditionalOnMissingBean
    NacosConfigMonitorService nacosConfigMonitorService() {
        return new NacosConfigMonitorServiceImpl();
    }
}
