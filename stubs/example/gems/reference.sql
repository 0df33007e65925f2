-- GEMS example: a subscription with its service and four terminals, ids 4000-4999
-- (reloadable: rows of this range and the GEMS_FILE rows are removed first).
DELETE FROM custom_table_row WHERE table_code = 'GEMS_FILE';
DELETE FROM ing_terminal WHERE id BETWEEN 4000 AND 4999;
DELETE FROM billing_service_instance WHERE id BETWEEN 4000 AND 4999;
DELETE FROM billing_subscription WHERE id BETWEEN 4000 AND 4999;
DELETE FROM billing_user_account WHERE id BETWEEN 4000 AND 4999;
DELETE FROM billing_billing_account WHERE id BETWEEN 4000 AND 4999;

INSERT INTO billing_billing_account (id, code) VALUES (4001, 'GEMS_BA');
INSERT INTO billing_user_account (id, code, billing_account_id) VALUES (4002, 'GEMS_UA', 4001);
INSERT INTO billing_subscription (id, code, user_account_id, subscription_date, status)
    VALUES (4003, 'GEMS_SUB', 4002, DATE '2024-01-26', 'ACTIVE');
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status) VALUES (4004, 'PR_SLM_SERVER', 4003, 4, 'ACTIVE');
INSERT INTO ing_terminal (id, code, billing_account_id, subscription_id, serial_number1, serial_number2, serial_number3, serial_number4, serial_number5) VALUES
    (4010, 'GEMS_T1', 4001, 4003, 'GEMS-DEC-1', 'GEMS-DEC-2', 'GEMS-DEC-3', 'GEMS-DEC-4', 'GEMS-DEC-5'),
    (4011, 'GEMS_T2', 4001, 4003, 'GEMS-LOST-1', 'GEMS-LOST-2', 'GEMS-LOST-3', 'GEMS-LOST-4', 'GEMS-LOST-5'),
    (4012, 'GEMS_T3', 4001, 4003, 'GEMS-SWAP-1', 'GEMS-SWAP-2', 'GEMS-SWAP-3', 'GEMS-SWAP-4', 'GEMS-SWAP-5'),
    (4013, 'GEMS_T4', 4001, 4003, 'GEMS-KEEP-1', 'GEMS-KEEP-2', 'GEMS-KEEP-3', 'GEMS-KEEP-4', 'GEMS-KEEP-5');
