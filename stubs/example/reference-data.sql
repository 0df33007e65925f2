-- Reference data the platform holds before the project's code runs (ids 2000-2999):
-- a seller and its trading country, the offers, the billing cycles and the attributes.
INSERT INTO billing_trading_country (id, code, description, country_code) VALUES (2000, 'FR', 'France', 'FR');
INSERT INTO crm_seller (id, code, description, trading_country_id) VALUES (2001, 'S100', 'Seller S100', 2000);
INSERT INTO cat_offer_template (id, code, description) VALUES (2010, 'AXIUM OS', 'Axium OS');
INSERT INTO cat_offer_template (id, code, description) VALUES (2011, 'TAAS_002', 'Terminal as a service');
INSERT INTO billing_cycle (id, code, description) VALUES (2020, 'BC_ANDROID_MONTHLY_25TH', 'Monthly on the 25th');
INSERT INTO billing_cycle (id, code, description) VALUES (2021, 'BC_ANDROID_MONTHLY_25TH_TAAS', 'Monthly on the 25th, TAAS');
INSERT INTO cpq_attribute (id, code, description) VALUES (2030, 'ZA01', 'Unit price');
INSERT INTO cpq_attribute (id, code, description) VALUES (2031, 'HWCODE', 'Hardware code');
INSERT INTO cpq_attribute (id, code, description) VALUES (2032, 'COMMAND_POST', 'Command post');
INSERT INTO cpq_attribute (id, code, description) VALUES (2033, 'REFUSE_STATUS', 'Refuse status');
