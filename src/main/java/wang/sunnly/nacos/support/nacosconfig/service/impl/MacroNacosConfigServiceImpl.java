/*
 * A Spring service that passes each config operation straight to the injected Nacos ConfigService
 * and returns its result, adding nothing of its own. Both listener methods use the single injected
 * MacroNacosConfigListener bean, so one shared listener handles every dataId and group registered
 * through this service.
 */
package wang.sunnly.nacos.support.nacosconfig.service.impl;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import wang.sunnly.nacos.support.nacosconfig.listener.MacroNacosConfigListener;
import wang.sunnly.nacos.support.nacosconfig.service.MacroNacosConfigService;

@Service
public class MacroNacosConfigServiceImpl implements MacroNacosConfigService {
    @Autowired
    private ConfigService configService;

    @Autowired
    private MacroNacosConfigListener macroNacosConfigListener;

    @Override
    public String getConfig(String dataId, String group) throws NacosException {
        // The third argument is the read timeout in milliseconds, so a fetch waits up to 5000 ms
        // for the server.
        return configService.getConfig(dataId, group, 5000);

    }

    @Override
    public boolean publishConfig(String dataId, String group, String content) throws NacosException {
        return configService.publishConfig(dataId, group, content);
    }

    @Override
    public boolean removeConfig(String dataId, String group) throws NacosException {
        return configService.removeConfig(dataId, group);
    }

    @Override
    public void addConfigListener(String dataId, String group) throws NacosException {
        // The same listener bean is passed here and on removal, so removing for a dataId and group
        // detaches the instance added here.
        configService.addListener(dataId, group, macroNacosConfigListener);
    }

    @Override
    public void removeConfigListener(String dataId, String group) throws NacosException {
        configService.removeListener(dataId, group, macroNacosConfigListener);
    }
}
