/*
 * Config change listener that hands both its executor and the handling of new config text to the
 * NacosConfigMonitorService bean, so all behaviour is decided there.
 */
package wang.sunnly.nacos.support.nacosconfig.listener;

import com.alibaba.nacos.api.config.listener.Listener;

import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import wang.sunnly.nacos.support.nacosconfig.service.NacosConfigMonitorService;

@Component
public class MacroNacosConfigListener implements Listener{

    private static final Logger log = LoggerFactory.getLogger(MacroNacosConfigListener.class);

    @Resource
    private NacosConfigMonitorService nacosConfigMonitorService;

    //这里添加的线程池
    @Override
    public Executor getExecutor() {
        // Nacos runs this listener's config callbacks on whichever executor the service returns.
        return nacosConfigMonitorService.getExecutor();
    }


    @Override
    public void receiveConfigInfo(String configInfo) {
        // Passes the new config content along unchanged as one string.
        nacosConfigMonitorService.receiveConfigInfo(configInfo);
    }
}
